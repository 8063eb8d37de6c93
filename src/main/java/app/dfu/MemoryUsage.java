/*
 * Holds used and total figures for records and bytes at 128 bytes per record, and prints each as a
 * used/total pair.
 */
package app.dfu;

public final class MemoryUsage {

    public int sizeUsed;
    public int sizeTotal;
    public int recordsUsed;
    public int recordsTotal;

    public MemoryUsage(){}
    public MemoryUsage(int totalCount, int progCount){
        // Example: totalCount 4096 and progCount 5 give size 640/4096 and records 5/32; integer
        // division drops any remainder below 128.
        this.sizeUsed = 128 * progCount;
        this.sizeTotal = totalCount;
        this.recordsUsed = progCount;
        this.recordsTotal = totalCount / 128;
    }

    @Override
    public String toString() {
        return "{records=" + recordsUsed + "/" + recordsTotal
                + ", size=" + sizeUsed + "/" + sizeTotal + "}";
    }
}
