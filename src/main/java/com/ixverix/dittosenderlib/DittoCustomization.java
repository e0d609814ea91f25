/*
 * A mutable holder for branding colours, company and product names, help and marketing links, four
 * version values, a connect-code term and two QA strings. The constructor calls set(), which gives
 * every field a non-null default: an empty string, false, zero or a fresh DittoVersion. A getter
 * returns null only if a setter was given null. toString() joins all values into one
 * newline-separated string, logs it at debug level and returns it. The sentinel and key are
 * included only when Constants.QA_USAGE is true.
 */
package com.ixverix.dittosenderlib;

public class DittoCustomization {

    /**
     * Log tag that toString uses when it writes its dump.
     */
    private static final String TAG = "DT-Custom";

    private String brandingBackgroundColorBegin;
    private String brandingBackgroundColorEnd;
    private String brandingConnectButtonBackgroundColor;
    private String brandingConnectButtonTextColor;
    private String brandingConnectText;
    private String brandingConnectTextColor;
    private String brandingHighlightColor;
    private String companyDisplayName;
    private String companyLongName;
    private String companyShortName;
    private String productDisplayName;
    private String productShortName;
    private String helpURL;
    private String marketingURL;
    private boolean infoButtonOpensHelpURL;
    /**
     * Kept as a double, so toString prints it in Java's double form; the default 0 set by set()
     * appears as "0.0".
     */
    private double brandingBackgroundColorOffset;
    //Version.
    private DittoVersion versionDTSSP;
    /**
     * Each version field, including versionDTSSP above, gets its own new DittoVersion in set().
     * toString renders each one through Utilities.getIdentifier rather than concatenating the
     * object itself.
     */
    private DittoVersion versionSSP;
    private DittoVersion minimumVersionDTSSP;
    private DittoVersion minimumVersionSSP;
    /**
     * This field is written by setCustomBrandingConnectCodeTerm but read by
     * getBrandingConnectCodeTerm, so the setter and getter names do not match.
     */
    private String brandingConnectCodeTerm;

    //QA
    private String sentinel;
    /**
     * The sentinel and key are QA values; toString adds them to its output only when
     * Constants.QA_USAGE is true.
     */
    private String key;

    /**
     * Delegating to set() means a new instance and a reset instance always share the same
     * defaults.
     */
    public DittoCustomization() {
        set();
    }

    /**
     * Resets every field in place, so it can also clear an instance that is already in use. The
     * four version fields each get a separate new DittoVersion, so they never share one object
     * after a reset.
     */
    public void set() {
        setBrandingBackgroundColorBegin("");
        setBrandingBackgroundColorEnd("");
        setBrandingConnectButtonBackgroundColor("");
        setBrandingConnectButtonTextColor("");
        setBrandingConnectText("");
        setBrandingConnectTextColor("");
        setBrandingHighlightColor("");
        setCompanyDisplayName("");
        setCompanyLongName("");
        setCompanyShortName("");
        setProductDisplayName("");
        setProductShortName("");
        setHelpURL("");
        setMarketingURL("");
        setInfoButtonOpensHelpURL(false);
        setBrandingBackgroundColorOffset(0);
        setVersionDTSSP(new DittoVersion());
        setVersionSSP(new DittoVersion());
        setMinimumVersionDTSSP(new DittoVersion());
        setMinimumVersionSSP(new DittoVersion());
        setSentinel("");
        setKey("");
        // The connect-code term is reset last, through the setter that carries the Custom prefix.
        setCustomBrandingConnectCodeTerm("");
    }

    public void setBrandingBackgroundColorBegin(String brandingBackgroundColorBegin) {
        this.brandingBackgroundColorBegin = brandingBackgroundColorBegin;
    }

    public void setBrandingBackgroundColorEnd(String brandingBackgroundColorEnd) {
        this.brandingBackgroundColorEnd = brandingBackgroundColorEnd;
    }

    public void setBrandingConnectButtonBackgroundColor(String brandingConnectButtonBackgroundColor) {
        this.brandingConnectButtonBackgroundColor = brandingConnectButtonBackgroundColor;
    }

    public void setBrandingConnectButtonTextColor(String brandingConnectButtonTextColor) {
        this.brandingConnectButtonTextColor = brandingConnectButtonTextColor;
    }

    public void setBrandingConnectText(String brandingConnectText) {
        this.brandingConnectText = brandingConnectText;
    }

    public void setBrandingConnectTextColor(String brandingConnectTextColor) {
        this.brandingConnectTextColor = brandingConnectTextColor;
    }

    public void setBrandingHighlightColor(String brandingHighlightColor) {
        this.brandingHighlightColor = brandingHighlightColor;
    }

    public void setCompanyDisplayName(String companyDisplayName) {
        this.companyDisplayName = companyDisplayName;
    }

    public void setCompanyLongName(String companyLongName) {
        this.companyLongName = companyLongName;
    }

    public void setCompanyShortName(String companyShortName) {
        this.companyShortName = companyShortName;
    }

    public void setProductDisplayName(String productDisplayName) {
        this.productDisplayName = productDisplayName;
    }

    public void setProductShortName(String productShortName) {
        this.productShortName = productShortName;
    }

    public void setHelpURL(String helpURL) {
        this.helpURL = helpURL;
    }

    public void setMarketingURL(String marketingURL) {
        this.marketingURL = marketingURL;
    }

    public void setInfoButtonOpensHelpURL(boolean infoButtonOpensHelpURL) {
        this.infoButtonOpensHelpURL = infoButtonOpensHelpURL;
    }

    public void setBrandingBackgroundColorOffset(double brandingBackgroundColorOffset) {
        this.brandingBackgroundColorOffset = brandingBackgroundColorOffset;
    }

    public void setVersionDTSSP(DittoVersion versionDTSSP) {
        this.versionDTSSP = versionDTSSP;
    }

    public void setVersionSSP(DittoVersion versionSSP) {
        this.versionSSP = versionSSP;
    }

    public void setMinimumVersionDTSSP(DittoVersion minimumVersionDTSSP) {
        this.minimumVersionDTSSP = minimumVersionDTSSP;
    }

    /**
     * This is the only setter whose name differs from its field's getter; callers must use it to
     * change brandingConnectCodeTerm.
     */
    public void setCustomBrandingConnectCodeTerm(String brandingConnectCodeTerm) {
        this.brandingConnectCodeTerm = brandingConnectCodeTerm;
    }

    public void setMinimumVersionSSP(DittoVersion minimumVersionSSP) {
        this.minimumVersionSSP = minimumVersionSSP;
    }

    public void setSentinel(String sentinel) {
        this.sentinel = sentinel;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBrandingBackgroundColorBegin() {
        return brandingBackgroundColorBegin;
    }

    public String getBrandingBackgroundColorEnd() {
        return brandingBackgroundColorEnd;
    }

    public String getBrandingConnectButtonBackgroundColor() {
        return brandingConnectButtonBackgroundColor;
    }

    public String getBrandingConnectButtonTextColor() {
        return brandingConnectButtonTextColor;
    }

    public String getBrandingConnectText() {
        return brandingConnectText;
    }

    public String getBrandingConnectTextColor() {
        return brandingConnectTextColor;
    }

    public String getBrandingHighlightColor() {
        return brandingHighlightColor;
    }

    public String getCompanyDisplayName() {
        return companyDisplayName;
    }

    public String getCompanyLongName() {
        return companyLongName;
    }

    public String getCompanyShortName() {
        return companyShortName;
    }

    public String getProductDisplayName() {
        return productDisplayName;
    }

    public String getBrandingConnectCodeTerm() {
        return brandingConnectCodeTerm;
    }

    public String getProductShortName() {
        return productShortName;
    }

    public String getHelpURL() {
        return helpURL;
    }

    public String getMarketingURL() {
        return marketingURL;
    }

    public boolean getInfoButtonOpensHelpURL() {
        return infoButtonOpensHelpURL;
    }

    public double getBrandingBackgroundColorOffset() {
        return brandingBackgroundColorOffset;
    }

    public DittoVersion getVersionDTSSP() {
        return versionDTSSP;
    }

    public DittoVersion getVersionSSP() {
        return versionSSP;
    }

    public DittoVersion getMinimumVersionDTSSP() {
        return minimumVersionDTSSP;
    }

    public DittoVersion getMinimumVersionSSP() {
        return minimumVersionSSP;
    }

    public String getSentinel() {
        return sentinel;
    }

    public String getKey() {
        return key;
    }

    /**
     * Builds the result by repeated string concatenation. The output starts with a newline and
     * each value is followed by another. For a default instance this gives blank lines for the
     * strings, then "false", "0.0" and the four version identifiers. A field that was set to null
     * prints as "null". Each call also logs the whole string, so even implicit calls, such as
     * string concatenation with this object, produce a debug log line.
     */
    public String toString() {
        String ret = "";
        ret += "\n";
        ret += getBrandingBackgroundColorBegin();
        ret += "\n";
        ret += getBrandingBackgroundColorEnd();
        ret += "\n";
        ret += getBrandingConnectButtonBackgroundColor();
        ret += "\n";
        ret += getBrandingConnectButtonTextColor();
        ret += "\n";
        ret += getBrandingConnectText();
        ret += "\n";
        ret += getBrandingConnectTextColor();
        ret += "\n";
        ret += getBrandingHighlightColor();
        ret += "\n";
        ret += getCompanyDisplayName();
        ret += "\n";
        ret += getCompanyLongName();
        ret += "\n";
        ret += getCompanyShortName();
        ret += "\n";
        ret += getProductDisplayName();
        ret += "\n";
        ret += getProductShortName();
        ret += "\n";
        ret += getHelpURL();
        ret += "\n";
        ret += getMarketingURL();
        ret += "\n";
        ret += getInfoButtonOpensHelpURL();
        ret += "\n";
        ret += getBrandingBackgroundColorOffset();
        ret += "\n";
        // The four versions are printed in this fixed order: DTSSP, SSP, minimum DTSSP, minimum
        // SSP.
        ret += Utilities.getIdentifier(getVersionDTSSP());
        ret += "\n";
        ret += Utilities.getIdentifier(getVersionSSP());
        ret += "\n";
        ret += Utilities.getIdentifier(getMinimumVersionDTSSP());
        ret += "\n";
        ret += Utilities.getIdentifier(getMinimumVersionSSP());
        ret += "\n";
        ret += getBrandingConnectCodeTerm();
        ret += "\n";
        // Without the QA flag the output ends after the connect-code term line. With it, the
        // sentinel and key each add one more line.
        if(Constants.QA_USAGE) {
            ret += getSentinel();
            ret += "\n";
            ret += getKey();
            ret += "\n";
        }

        // Logging is a side effect of toString itself, separate from returning the string.
        Logger.d(TAG, ret);

        return ret;
    }

}
