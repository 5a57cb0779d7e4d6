/*
 * Keeps running counts for an import: assets created, assets updated, files skipped and
 * zero-length files processed. Each count is an AtomicLong that starts at zero, so increments from
 * several threads are not lost. The getters return the current totals.
 */
package arc.mf.client.util;

import java.util.concurrent.atomic.AtomicLong;

public class FileImportStatistics {
	private AtomicLong _created;
	private AtomicLong _skipped;
	private AtomicLong _updated;
	private AtomicLong _numberZeroLength;
	
	public FileImportStatistics() {
		_created = new AtomicLong(0);
		_skipped = new AtomicLong(0);
		_updated = new AtomicLong(0);
		_numberZeroLength = new AtomicLong(0);
	}
	
	public long numberOfAssetsCreated() {
		return _created.get();
	}
	
	protected void createdNewAsset() {
		_created.incrementAndGet();		
	}
	
	public long numberOfAssetsUpdated() {
		return _updated.get();
	}
	
	protected void updatedExistingAsset() {
		_updated.incrementAndGet();
	}
	
	public long numberOfFilesSkipped() {
		return _skipped.get();
	}
	
	protected void skippedAFile() {
		_skipped.incrementAndGet();
	}
	
	/**
	 * Adds a batch of skips at once; for example, 3 raises the total by 3 rather than by 1.
	 */
	public void skippedFiles(long total){
	    _skipped.addAndGet(total);
	}
	
	public long numberOfZeroLengthFiles(){
	    return _numberZeroLength.get();
    }
    
    public void processedZeroLengthFile(){
        _numberZeroLength.incrementAndGet();
    }
	
}
