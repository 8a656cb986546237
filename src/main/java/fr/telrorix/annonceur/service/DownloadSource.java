/*
 * Contract for the FTP, SMB and SD sources that DownloadService uses to validate and fetch
 * scripts.
 */
package fr.telrorix.annonceur.service;

import java.util.List;

public interface DownloadSource {
    public String getScriptPath();
    public long getLastModifiledDateFile();
    public List<String> checkScript();
    public boolean downloadScript(long lastModifiledDateFile, String dossier);
    public boolean getFile(String sourceFileName, String destDir);
}
