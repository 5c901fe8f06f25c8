// Backend replacement (a stand-in for the app's server): makes the downloadable files (PDF with OpenPDF, xlsx with POI, HTML tables).
package backend;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public final class Docs {
    private Docs() {}

    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    /** A PDF built from headings, text lines and tables. */
    public static final class Pdf {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final Document doc = new Document(PageSize.A4, 36, 36, 36, 36);
        private final Font title, heading, body, bold;

        public Pdf(String titleText) {
            BaseFont base;
            try {
                base = new File(FONT).isFile() ? BaseFont.createFont(FONT, BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
                        : BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            title = new Font(base, 16, Font.BOLD);
            heading = new Font(base, 12, Font.BOLD);
            body = new Font(base, 9);
            bold = new Font(base, 9, Font.BOLD);
            PdfWriter.getInstance(doc, out);
            doc.addTitle(titleText);
            doc.open();
            doc.add(new Paragraph(titleText, title));
        }

        public Pdf heading(String text) {
            Paragraph p = new Paragraph(text, heading);
            p.setSpacingBefore(12);
            p.setSpacingAfter(4);
            doc.add(p);
            return this;
        }

        public Pdf text(String text) {
            doc.add(new Paragraph(text, body));
            return this;
        }

        public Pdf table(String[] header, List<String[]> rows) {
            PdfPTable t = new PdfPTable(header.length);
            t.setWidthPercentage(100);
            t.setSpacingBefore(4);
            for (String h : header) t.addCell(new PdfPCell(new Phrase(h, bold)));
            for (String[] r : rows)
                for (int i = 0; i < header.length; i++) {
                    PdfPCell c = new PdfPCell(new Phrase(i < r.length ? r[i] : "", body));
                    if (i > 0) c.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    t.addCell(c);
                }
            doc.add(t);
            return this;
        }

        public byte[] bytes() {
            doc.close();
            return out.toByteArray();
        }
    }

    /** An .xlsx with one sheet; numeric texts become number cells. */
    public static byte[] xlsx(String sheetName, List<String[]> rows) {
        // POI logs through log4j-api; without this it warns that no logging implementation is present.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet(sheetName);
            int width = 0;
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(i);
                String[] r = rows.get(i);
                width = Math.max(width, r.length);
                for (int j = 0; j < r.length; j++) {
                    Cell c = row.createCell(j);
                    if (r[j] != null && r[j].matches("-?\\d+(\\.\\d+)?")) c.setCellValue(Double.parseDouble(r[j]));
                    else c.setCellValue(r[j] == null ? "" : r[j]);
                }
            }
            for (int j = 0; j < width; j++) sheet.setColumnWidth(j, 20 * 256);
            wb.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small HTML page with a title and one table. */
    public static String html(String titleText, String[] header, List<String[]> rows) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(titleText)).append("</title></head><body><h1>").append(esc(titleText))
                .append("</h1><table border=\"1\"><tr>");
        for (String h : header) sb.append("<th>").append(esc(h)).append("</th>");
        sb.append("</tr>");
        for (String[] r : rows) {
            sb.append("<tr>");
            for (String c : r) sb.append("<td>").append(esc(c)).append("</td>");
            sb.append("</tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
