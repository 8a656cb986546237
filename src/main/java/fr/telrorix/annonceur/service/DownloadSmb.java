package fr.telrorix.annonceur.service;

import android.content.Context;
import android.util.Log;

import fr.telrorix.annonceur.utilities.Script;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class DownloadSmb implements DownloadSource {
	private static final String TAG = DownloadSmb.class.getSimpleName();
	private Context context;
	private String host;
	/**
	 * Remote folder under the host, distinct from the local folder name that downloadScript
	 * receives.
	 */
	private String dossier;
	private String username;
	private String password;
	/**
	 * Set by downloadScript to the newest modification time among script.xml and the files it
	 * lists, and kept even when that call fails.
	 */
	private long lastModifiledDateFile;

	public DownloadSmb(Context context, String host, String dossier, String username, String password) {
		this.context = context;
		this.host = host;
		this.dossier = dossier;
		this.username = username;
		this.password = password;
	}

	/**
	 * Used by DownloadService to tell whether the saved modification date belongs to this source;
	 * any change to host, folder, username or password gives a different path.
	 */
	@Override
	public String getScriptPath() {
		return "smb://" +username+ ":" + password + "@" +host + "/" + dossier;
	}

	@Override
	public long getLastModifiledDateFile() {
		return lastModifiledDateFile;
	}

	/**
	 * Returns problems as messages; an empty list means the script and every listed file were
	 * found. It stops at the first missing file, so at most one missing name is reported.
	 */
	@Override
	public List<String> checkScript() {
		List<String> errors = new ArrayList<String>();
		Log.d(TAG, "checkScript smb://" + host + "/" + dossier);
		// Scratch folder for the parsed copy of the script, which is deleted after the check.
		File destDir = context.getDir("", Context.MODE_PRIVATE);
		String currentDir = "smb://" +host + "/" + dossier;
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, this.username, this.password);
		try {
			if(auth != null){
				SmbFile dir = new SmbFile(currentDir + "/", auth);
				if(dir.exists() && dir.isDirectory() && dir.canRead()) {
					SmbFile fileScript = new SmbFile(currentDir + "/" + Script.SCRIPTXML, auth);
					if(fileScript.exists() && fileScript.isFile()){
						File scriptdestPath = new File(destDir, Script.SCRIPTXML);
						if(smbDownloadOutputStream(fileScript, scriptdestPath)) {
							try {
								//check if file contenue on server
								for (Script.ScriptItem filename : Script.Parse(scriptdestPath)) {
									SmbFile tmpFile = new SmbFile(currentDir + "/" + filename.getNom(), auth);
									if (tmpFile.exists() && tmpFile.isFile()) {
									} else {
										errors.add("Pas de fichier " + filename.getNom());
										Log.w(TAG, "Pas de fichier " + filename.getNom());
										break;
									}
								}
							} catch (Exception e){
								errors.add(e.getMessage());
								Log.e(TAG, "Exception ", e);
							}
							// Runs whether or not parsing succeeded, so no copy stays in the
							// scratch folder.
							scriptdestPath.delete();
						} else {
							errors.add("Erreur téléchargement script.xml");
							Log.w(TAG, "Erreur téléchargement script.xml");
						}
					} else {
						errors.add("Pas de fichier script.xml");
						Log.w(TAG, "Pas de fichier script.xml");
					}
				} else {
					errors.add("Répértoire inacessible " + currentDir);
					Log.w(TAG, "Répértoire inacessible " + currentDir);
				}
			}
		} catch (Exception e) {
			errors.add(e.getMessage());
			Log.e(TAG, "Exception", e);
		}
		return errors;
	}

	/**
	 * Download the main script and subitems
	 *
	 * @param prevLastModifiledDate Last modifiled date for last downloaded script
	 * @param dossier Local directory where data and script will be downloaded
	 * @return true if a new script and its files were downloaded
	 */
	@Override
	public boolean downloadScript(long prevLastModifiledDate, String dossier) {
		boolean newScriptDownloaded = false;
		Log.d(TAG, "downloadScript smb://" + host + "/" + this.dossier);
		// The parameter shadows the field: this local folder receives the files, while
		// this.dossier is the remote folder. getDir creates the local folder if it is missing.
		File destDir = context.getDir(dossier, Context.MODE_PRIVATE);
		String currentDir = "smb://" +host + "/" + this.dossier;
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, this.username, this.password);
		try {
			if(auth != null){
				SmbFile dir = new SmbFile(currentDir + "/", auth);
				if(dir.exists() && dir.isDirectory() && dir.canRead()) {
					SmbFile fileScript = new SmbFile(currentDir + "/" + Script.SCRIPTXML, auth);
					if(fileScript.exists() && fileScript.isFile()){
						lastModifiledDateFile = fileScript.getLastModified();
						File scriptdestPath = new File(destDir, Script.SCRIPTXML);
						if(smbDownloadOutputStream(fileScript, scriptdestPath)) {
							// Example: prev = 1000, script time 900, item times 800 and 1200; the
							// loop raises lastModifiledDateFile to 1200, so the files are fetched.
							// If all times are at most 1000, nothing beyond script.xml is copied
							// and false is returned.
							boolean downloadScript = fileScript.getLastModified() > prevLastModifiledDate;
							boolean downloadError = false;
							//check if new script
							try {
								Script.ScriptItem[] scriptItems = Script.Parse(scriptdestPath);
								for (Script.ScriptItem filename : scriptItems) {
									SmbFile tmpFile = new SmbFile(currentDir + "/" + filename.getNom(), auth);
									if (tmpFile.exists() && tmpFile.isFile()) {
										// find current modification date on subfiles
										if (tmpFile.getLastModified() > lastModifiledDateFile)
											lastModifiledDateFile = tmpFile.getLastModified();
										// check match between old script and new script
										downloadScript |= lastModifiledDateFile > prevLastModifiledDate;
									} else {
										// Any missing listed file stops the check and blocks the
										// whole download.
										downloadError = true;
										Log.w(TAG, "Pas de fichier " + filename.getNom());
										break;
									}
								}
								//Download files if needed & better safe than sorry
								if (!downloadError && downloadScript) {
									//download files
									for (Script.ScriptItem filename : scriptItems) {
										SmbFile tmpFile = new SmbFile(currentDir + "/" + filename.getNom(), auth);
										File destFile = new File(destDir, filename.getNom());
										// Rejects item names that resolve outside the target
										// folder, for example "../x"; already copied files stay in
										// place.
										if (!isInsideDir(destDir, destFile)) {
											downloadError = true;
											Log.w(TAG, "Chemin invalide " + filename.getNom());
											break;
										}
										// The first copy that fails stops the loop; earlier files
										// remain in destDir.
										downloadError = !smbDownloadOutputStream(tmpFile, destFile);
										if (downloadError) {
											Log.w(TAG, "Erreur téléchargement " + filename.getNom());
											break;
										}
									}
								}
								newScriptDownloaded = !downloadError && downloadScript;
							} catch (Exception e) {
								Log.e(TAG, "Exception ", e);
							}
						} else {
							Log.w(TAG, "Erreur téléchargement script.xml");
						}
					} else {
						Log.w(TAG, "Pas de fichier script.xml");
					}
				} else {
					Log.w(TAG, "Répértoire inacessible " + currentDir);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return newScriptDownloaded;
	}

    /**
     * Compares canonical paths with a trailing separator so that a sibling such as
     * /x/app_dossier10 does not pass for base /x/app_dossier1. The base folder itself does not
     * count as inside. It throws IOException if a path cannot be resolved.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Overwrites destPath with the remote content, read in chunks of up to 5096 bytes. It returns
     * true only when the copy and both closes finish, and false on any exception.
     */
    private boolean smbDownloadOutputStream(SmbFile smbPath, File destPath) {
		Log.d(TAG, "Path "+smbPath.getPath());
        boolean status=false;
		try {
			OutputStream os = new FileOutputStream(destPath);
			InputStream is = smbPath.getInputStream();
			int BUFFER_SIZE = 5096;
			byte[] buffer = new byte[BUFFER_SIZE];
			int noOfBytes = 0;
			// read bytes from stream, and store them in buffer
			while ((noOfBytes = is.read(buffer)) != -1) {
				os.write(buffer, 0, noOfBytes); 
			}
			os.close(); 
			is.close(); 
			Log.i(TAG, "fichier copié : " + smbPath + " => " + destPath);
			status=true;
		} catch (Exception e) {
			Log.e(TAG, "download failed", e);
		}
        return status;
    }

    /**
     * Copies one file, named relative to the remote folder, into the local path destDir. It
     * returns false when the folder or file is missing, the name escapes destDir, or any step
     * throws.
     */
    @Override
    public boolean getFile(String sourceFileName, String destDir) {
        boolean status=false;
		try {
			Log.d(TAG, "getFile "+sourceFileName);
            File dest = new File(destDir);
			String currentDir = "smb://" +host + "/" + this.dossier;
			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, this.username, this.password);
			if (auth != null) {
				try {
					
					SmbFile dir = new SmbFile(currentDir + "/", auth);
					if (dir.exists() && dir.isDirectory() && dir.canRead()) {
						SmbFile tmpFile = new SmbFile(currentDir + "/" + sourceFileName, auth);
						if (tmpFile.exists() && tmpFile.isFile()) {
							File path = new File(dest, sourceFileName);
							if (isInsideDir(dest, path)) {
								status = smbDownloadOutputStream(tmpFile, path);
							} else {
								Log.w(TAG, "Chemin invalide " + sourceFileName);
							}
						} else {
							Log.w(TAG, "Pas de fichier " + sourceFileName);
						}
					} else {
						Log.w(TAG, "Répértoire inacessible " + currentDir);
					}
				} catch (Exception e) {
					Log.e(TAG, "download failed", e);
				}
			} 
		} catch (Exception e) {
			Log.e(TAG, "getFile", e);
		}
		return status;
    }
}
