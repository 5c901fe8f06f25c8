/*
 * Declares an empty final class with no fields or methods.
 */
package biz.zenlafen.pma;

public final class InfoActivity$$ExternalSyntheticApiModelOutline0 {
}
