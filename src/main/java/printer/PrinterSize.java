/*
 * Names three paper widths: 58, 72 and 104 millimetres.
 */
package printer;

public enum PrinterSize {
    PRINTER_SIZE_58MM,
    PRINTER_SIZE_72MM,
    PRINTER_SIZE_104MM
}
