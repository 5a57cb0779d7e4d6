/*
 * Enumerates the archive formats, each paired with the MIME type string that mimeType() returns.
 */
package arc.file.matching;

public enum ArchiveFormat {

	AAR("application/arc-archive"), ZIP("application/zip"), TAR("application/x-tar"), TAR_GZ("application/x-gtar");
	
	private String _mimeType;
	
	private ArchiveFormat(String mime) {
		_mimeType = mime;
		
	}
	
	public String mimeType() {
	
		return _mimeType;
	}
}
