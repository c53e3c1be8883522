/*
 * Six paper-width and resolution pairs; NetworkPrinter.setPrintWidth maps each to a dot count.
 */
package printer;

public enum PrintWidth {
    PRINT_WIDTH_48MM_203DPI,
    PRINT_WIDTH_72MM_203DPI,
    PRINT_WIDTH_104MM_203DPI,
    PRINT_WIDTH_48MM_180DPI,
    PRINT_WIDTH_72MM_180DPI,
    PRINT_WIDTH_104MM_180DPI
}
