/*
 * Settings for downloading metadata and content plus a transform profile name, with two flags
 * recording whether that profile has been checked and whether it exists.
 */
package arc.export.matching;

public class MetadataDownloadAttributes {

    public static final String ARCITECTA_PROFILE = "arcitecta";

    private boolean _downloadMeta;

    private boolean _downloadContent;

    private String _tmProfile;

    private boolean _tmProfileExists;

    private boolean _tmProfileChecked;

    /**
     * The existence flag starts true and the checked flag keeps its default false, so until a
     * caller records a check the profile counts as present but unverified.
     */
    public MetadataDownloadAttributes(boolean downlaodMeta, boolean downloadContent, String transformMetaProfile) {

        _downloadMeta = downlaodMeta;
        _downloadContent = downloadContent;
        _tmProfile = transformMetaProfile;
        _tmProfileExists = true;
    }

    public String transformMetaProfile() {

        return _tmProfile;
    }

    public void setTransformMetaProfile(String transformMetaProfile) {

        _tmProfile = transformMetaProfile;
    }

    public boolean downloadContent() {

        return _downloadContent;
    }

    public void setDownloadContent(boolean download) {

        _downloadContent = download;
    }

    public boolean downloadMeta() {

        return _downloadMeta;
    }

    public void setDownloadMeta(boolean download) {

        _downloadMeta = download;
    }

    /**
     * Neither setter ties the two flags together; setting existence does not mark the profile as
     * checked.
     */
    public void setProfileExists(boolean exists) {

        _tmProfileExists = exists;
    }

    public boolean profileExists() {

        return _tmProfileExists;
    }

    public void setProfileChecked(boolean checked) {

        _tmProfileChecked = checked;
    }

    public boolean profileChecked() {

        return _tmProfileChecked;
    }

}
