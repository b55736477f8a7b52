/*
 * Plain holder for the newest build reported by the update service. Setters fill every field,
 * while getters expose only version, versionShort, changelog and installUrl.
 */
package cn.dravinia.maoapplication.model;

/**
 * The latest build that the update service reports.
 */
public class UpdateModel {

    private String name;
    private int version;
    /**
     * Kept as a long, and toString prints the raw number.
     */
    private long updated_at;
    private String versionShort;
    private int build;
    private String changelog;
    /**
     * installUrl and install_url are separate fields with separate setters. Only installUrl has a
     * getter and appears in toString, so a value set through setInstall_url is not returned by
     * getInstallUrl.
     */
    private String installUrl;
    private String install_url;
    private String direct_install_url;
    private String update_url;
    private BinaryBean binary;

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }

    public String getVersionShort() {
        return versionShort;
    }

    public void setVersionShort(String versionShort) {
        this.versionShort = versionShort;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public String getChangelog() {
        return changelog;
    }

    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }

    public String getInstallUrl() {
        return installUrl;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public void setInstall_url(String install_url) {
        this.install_url = install_url;
    }

    public void setDirect_install_url(String direct_install_url) {
        this.direct_install_url = direct_install_url;
    }

    public void setUpdate_url(String update_url) {
        this.update_url = update_url;
    }

    public void setBinary(BinaryBean binary) {
        this.binary = binary;
    }

    /**
     * Prints name, version, versionShort, build, updated_at and installUrl only. The changelog,
     * the other URLs and binary are left out.
     */
    @Override
    public String toString() {
        return "UpdateModel{name='" + name + "', version=" + version + ", versionShort='" + versionShort
                + "', build=" + build + ", updated_at=" + updated_at + ", installUrl='" + installUrl + "'}";
    }

    /**
     * A static nested class, so it can be built without an UpdateModel instance. It only keeps
     * fsize as a String, with no getter.
     */
    public static class BinaryBean {
        private String fsize;

        public void setFsize(String fsize) {
            this.fsize = fsize;
        }
    }
}
