/*
 * Accumulates statistics for a batch data transfer: record counts by outcome, elapsed time per
 * phase, byte totals, a thread count and a batch size. Callers add to these figures from several
 * threads, so every accessor except the batch size pair locks the instance. The total count may be
 * preset as the expected number of records; adding outcomes only ever raises it, and only
 * setTotalCount or resetTotalCount can lower it.
 */
package kd.isc.iscb.util.io;

public class Counter {

    private int total_count = 0;
    private int success_count = 0;
    private int failed_count = 0;
    private int ignored_count = 0;
    
    private long start_time = 0;
    private long prepare_time = 0;
    private long read_time = 0;
    private long convert_time = 0;
    private long loading_time = 0;
    private long read_bytes = 0;
    private long load_bytes = 0;

    /**
     * Starts at 1 and returns to 1 on resetThreadCount; incThreadCount and decThreadCount move it
     * by one with no bound.
     */
    private int thread_count = 1;
    
    private int batch_size = 1;

    public synchronized void setStartTime(long start_time) {
        this.start_time = start_time;
    }
    
    public int getBatchSize() {
        return batch_size;
    }

    public void setBatchSize(int batch_size) {
        this.batch_size = batch_size;
    }

    public synchronized long getStartTime() {
        return start_time;
    }
    
    public synchronized long getPrepareTime() {
        return prepare_time;
    }
    
    public synchronized void incPrepareTime(long prepare_time) {
        this.prepare_time += prepare_time;
    }

    public synchronized long getReadTime() {
        return read_time;
    }
    
    public synchronized void incReadTime(long read_time) {
        this.read_time += read_time;
    }

    public synchronized long getConvertTime() {
        return convert_time;
    }

    public synchronized void incConvertTime(long convert_time) {
        this.convert_time += convert_time;
    }

    public synchronized long getLoadTime() {
        return loading_time;
    }

    public synchronized void incLoadTime(long loading_time) {
        this.loading_time += loading_time;
    }

    public synchronized long getReadBytes() {
        return read_bytes;
    }
    
    public synchronized void incReadBytes(long read_bytes) {
        this.read_bytes += read_bytes;
    }
    
    public synchronized long getLoadBytes() {
        return load_bytes;
    }
    
    public synchronized void incLoadBytes(long load_bytes) {
        this.load_bytes += load_bytes;
    }

    public synchronized int getTotalCount() {
        return total_count;
    }

    public synchronized int getSuccessCount() {
        return success_count;
    }

    public synchronized int getFailedCount() {
        return failed_count;
    }

    public synchronized int getIgnoredCount() {
        return ignored_count;
    }
    
    /**
     * Each outcome counter adds the whole batch given, then lets adjustTotalCount raise the total
     * if the sum now exceeds it.
     */
    public synchronized void incFailedCount(int batch) {
        this.failed_count += batch;
        adjustTotalCount();
    }

    public synchronized void incSuccessCount(int batch) {
        this.success_count += batch;
        adjustTotalCount();
    }

    public synchronized void incIgnoredCount(int batch) {
        this.ignored_count += batch;
        adjustTotalCount();
    }
    
    public synchronized void setTotalCount(int totalCount) {
        this.total_count = totalCount;
    }

    public synchronized void resetTotalCount() {
        // Unlike adjustTotalCount, this sets the total to the sum even when that is lower than a
        // preset total.
        int total = this.success_count + this.failed_count + this.ignored_count;
        this.total_count = total;
    }
    
    /**
     * Called only from synchronized methods, which already hold this instance's lock. Keeping the
     * larger value lets a preset total survive until outcomes pass it: with a total of 100, adding
     * 60 successes and 50 failures gives 110, while 60 and 30 leave it at 100.
     */
    private void adjustTotalCount() { // synchronized
        int total = this.success_count + this.failed_count + this.ignored_count;
        this.total_count = Math.max(this.total_count, total);
    }

    /**
     * Zeroes the outcome counts, times and byte totals but keeps total_count, start_time,
     * thread_count and batch_size at their last values.
     */
    public synchronized void rollback() {
        this.success_count = 0;
        this.failed_count = 0;
        this.ignored_count = 0;
        
        this.prepare_time = 0;
        this.read_time = 0;
        this.convert_time = 0;
        this.loading_time = 0;
        this.read_bytes = 0;
        this.load_bytes = 0;
    }
    
    public synchronized void incThreadCount() {
        this.thread_count++;
    }

    public synchronized void decThreadCount() {
        this.thread_count--;
    }
    
    public synchronized void resetThreadCount() {
        this.thread_count = 1;
    }
    
    public synchronized int getThreadCount() {
        return this.thread_count;
    }
}
