/*
 * A plain holder for one print job, with string fields, getters and setters, and two numeric
 * views. Those views parse the copy count and cash drawer value on each call and fall back to 0.
 */
package model;

/**
 * One print link job. The fields are named as the link's query parameters, so Gson fills them
 * from a JSON array of jobs; every value is kept as the string it came in.
 */
public class PrintJob {

    private String src;
    private String srcTp;
    private String srcObj;
    private String numCopies;
    private String openCashDrawer;

    public String getSrc() { return src; }
    public String getSrcTp() { return srcTp; }
    public String getSrcObj() { return srcObj; }
    public String getNumCopies() { return numCopies; }
    public String getOpenCashDrawer() { return openCashDrawer; }

    public void setSrc(String value) { src = value; }
    public void setSrcTp(String value) { srcTp = value; }
    public void setSrcObj(String value) { srcObj = value; }
    public void setNumCopies(String value) { numCopies = value; }
    public void setOpenCashDrawer(String value) { openCashDrawer = value; }

    /** numCopies as a number; 0 when it is not one. */
    public int getCopies() { return toInt(numCopies); }

    /** openCashDrawer as a number; 0 when it is not one. */
    public int getCashDrawer() { return toInt(openCashDrawer); }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty, spaced or non-numeric text,
     * so all of these become 0. For example, "2" gives 2 and " 2" gives 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
