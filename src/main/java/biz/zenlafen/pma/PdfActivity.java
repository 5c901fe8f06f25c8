/*
 * The activity fills in missing bytes first, then saveFile writes them when the intent supplied
 * them and calls initContent. That order matters because the HTML view and the share menu both
 * read the saved file, not the in-memory bytes. initContent shows one of the two viewers and wires
 * the close and share buttons. openShareMenu sends a content URI to that file, with a MIME type
 * matching the display type.
 */
package biz.zenlafen.pma;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import biz.zenlafen.pma.core.Utils;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.common.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * Shows report bytes as a PDF or as HTML. It also writes them to an app file under "name", so they
 * can be loaded and shared through the FileProvider. A caller that sends no bytes in the extras has
 * written that file itself, and its bytes are read from it.
 */
public class PdfActivity extends AppCompatActivity {

    Utils utils;
    Bundle extra;
    String type="pdf";
    PDFView pdfView;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        // The action bar is hidden; the layout's own close and share buttons take its place.
        getSupportActionBar().hide();

        extra=getIntent().getExtras();
        // Extras are required here; "name" names the file inside getFilesDir.
        if(!extra.containsKey("bytes")) {
            try {
                extra.putByteArray("bytes", IOUtils.readInputStreamFully(new FileInputStream(new File(getFilesDir(), extra.getString("name", "")))));
            }
            catch (Exception e) {
                Log.d("notRead",e.toString());
            }
        }
        utils=new Utils(this);
        pdfView=findViewById(R.id.pdfView);
        webView=findViewById(R.id.webView);

        // Any type other than "html" is displayed as a PDF.
        if(extra.getString("type","").equals("html")) {
            type="html";
        }

        saveFile();
    }

    private void initContent() {
        TextView closeBtn=findViewById(R.id.close);
        utils.initFontAwesomeIcon(closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if(type.equals("html")) {
            pdfView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning false keeps link navigation inside this WebView instead of handing
                    // it to another app.
                    return false;
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);

            File file = new File(getFilesDir(), extra.getString("name", ""));
            // The authority, package name plus ".provider", must match the FileProvider declared
            // for the app; openShareMenu uses the same one.
            Uri uri =FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            webView.loadUrl(uri.toString());
        }
        else {
            // The PDF is drawn from the byte array, not from the saved file.
            pdfView.fromBytes(extra.getByteArray("bytes")).load();
        }

        TextView shareBtn=findViewById(R.id.share);
        utils.initFontAwesomeIcon(shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShareMenu();
            }
        });
    }

    private void saveFile() {
        // A file with the same name is overwritten. Bytes read from the file are not written back.
        if(getIntent().hasExtra("bytes")) {
            utils.saveFile(extra.getString("name", ""), extra.getByteArray("bytes"));
        }

        initContent();
    }

    private void openShareMenu() {
        File file = new File(getFilesDir(),extra.getString("name",""));
        Uri uri=FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT,"Rapor");
        // The file goes out as a content URI from the FileProvider, not as a raw file path.
        intent.putExtra(Intent.EXTRA_STREAM,uri);

        if(type.equals("html")) {
            intent.setType("text/html");
        }
        else {
            intent.setType("application/pdf");
        }

        // The chooser is shown with an empty title.
        startActivity(Intent.createChooser(intent,""));
    }
}
