/*
 * Names two print resolutions, 180 and 203 dots per inch.
 */
package printer;

public enum Dpi {
    DPI_180,
    DPI_203
}
