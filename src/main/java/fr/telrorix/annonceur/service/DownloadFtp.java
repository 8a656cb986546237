/*
 * Implements DownloadSource over FTP. Each public operation opens its own connection in
 * mFTPClient, changes into dossier, works through the private helpers and disconnects at the end.
 * checkScript downloads script.xml to a temporary file, parses it and returns readable error
 * messages. downloadScript updates lastModifiledDateFile and copies script.xml and every listed
 * item when any of them is newer than the caller's previous date. getFile fetches a single named
 * file.
 */
package fr.telrorix.annonceur.service;

import android.content.Context;
import android.util.Log;

import fr.telrorix.annonceur.utilities.Script;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class DownloadFtp implements DownloadSource {
	private static final String TAG = DownloadFtp.class.getSimpleName();
	/**
	 * Replaced by each ftpConnect call, so the private helpers act on whichever connection was
	 * opened last and need ftpConnect to have succeeded first.
	 */
	private FTPClient mFTPClient = null;
	private Context context;
	private String host;
	private int port;
	private String username, password, dossier;
	/**
	 * Newest remote timestamp found by the last downloadScript call that found script.xml; 0
	 * before that.
	 */
	private long lastModifiledDateFile;

	public DownloadFtp(final Context context, final String host, final int port, final String dossier, final String username,
			final String password) {
		this.context = context;
		this.host = host;
		this.port = port;
		this.dossier = dossier;
		this.username = username;
		this.password = password;
	}

	@Override
	public String getScriptPath() {
		return "ftp://" + username + ":" + password + "@" + host + ":" + port + "/" + dossier;
	}

	@Override
	public long getLastModifiledDateFile() {
		return lastModifiledDateFile;
	}

	@Override
	public List<String> checkScript() {
		// An empty list means every check passed; each failure adds one French message.
		final List<String> result = new ArrayList<String>();
		Log.d(TAG, "checkScript ftp://" + host + ":" + port + "/" + dossier);
		final File destDir = context.getDir("", Context.MODE_PRIVATE);
		if (ftpConnect(host, username, password, port)) {
			if (ftpChangeDirectory(dossier)) {
				FTPFile ftpFile;
				if ((ftpFile = getFileInfo(Script.SCRIPTXML)) == null) {
					result.add("Pas de fichier script.xml");
					Log.w(TAG, "Pas de fichier script.xml");
				} else {
					final File scriptFile = new File(destDir, Script.SCRIPTXML);
					if (!ftpDownloadOutputStream(Script.SCRIPTXML, scriptFile)) {
						result.add("Erreur téléchargement script.xml");
						Log.w(TAG, "Erreur téléchargement script.xml");
					} else {
						try {
							final Script.ScriptItem[] scriptItems = Script.Parse(scriptFile);
							for (final Script.ScriptItem scriptItem : scriptItems) {
								// The loop stops at the first missing item, so at most one missing
								// name is reported.
								if ((ftpFile = getFileInfo(scriptItem.getNom())) == null) {
									result.add("Pas de fichier " + scriptItem.getNom());
									Log.w(TAG, "Pas de fichier " + scriptItem.getNom());
									break;
								}
							}
						} catch (final Exception e1) {
							result.add(e1.getMessage());
							Log.e(TAG, "Exception ", e1);
						}
						// The temporary copy is deleted whether or not parsing succeeded.
						scriptFile.delete();
					}
				}
			} else {
				result.add("Répértoire inacessible " + dossier);
			}
			ftpDisconnect();
		} else {
			result.add("Echec connexion");
		}
		return result;
	}

	@Override
	public boolean downloadScript(final long prevLastModifiledDateFile, final String dossierDestination) {
		// Stays false unless script.xml and all items download without error and at least one of
		// them is newer than prevLastModifiledDateFile.
		boolean result = false;
		Log.d(TAG, "downloadScript ftp://" + host + ":" + port + "/" + dossier);
		final File destDir = context.getDir(dossierDestination, Context.MODE_PRIVATE);
		if (ftpConnect(host, username, password, port)) {
			if (ftpChangeDirectory(dossier)) {
				FTPFile ftpFile;
				if ((ftpFile = getFileInfo(Script.SCRIPTXML)) == null) {
					Log.w(TAG, "Pas de fichier script.xml");
				} else {
					// Starts from script.xml's time; the item loop below can only raise it.
					lastModifiledDateFile = ftpFile.getTimestamp().getTimeInMillis();
					final File scriptFile = new File(destDir, Script.SCRIPTXML);
					// script.xml is written into destDir before the items are checked, so it is
					// replaced even when the call later returns false.
					if (!ftpDownloadOutputStream(Script.SCRIPTXML, scriptFile)) {
						Log.w(TAG, "Erreur téléchargement script.xml");
					} else {
						boolean error = false;
						boolean mustUpdate = ftpFile.getTimestamp().getTimeInMillis() > prevLastModifiledDateFile;
						try {
							final Script.ScriptItem[] scriptItems = Script.Parse(scriptFile);
							for (final Script.ScriptItem scriptItem : scriptItems) {
								if ((ftpFile = getFileInfo(scriptItem.getNom())) == null) {
									Log.w(TAG, "Pas de fichier " + scriptItem.getNom());
									error = true;
									break;
								} else {
									if (ftpFile.getTimestamp().getTimeInMillis() > lastModifiledDateFile) {
										lastModifiledDateFile = ftpFile.getTimestamp().getTimeInMillis();
									}
								}
								// Example: prev=1000, script.xml at 900 and one item at 1500 give
								// lastModifiledDateFile 1500, so mustUpdate becomes true and every
								// file is downloaded again.
								mustUpdate |= lastModifiledDateFile > prevLastModifiledDateFile;
							}
							if (!error && mustUpdate) {
								for (final Script.ScriptItem scriptItem : scriptItems) {
									final File destFile = new File(destDir, scriptItem.getNom());
									// isInside rejects item names that resolve outside destDir,
									// such as ones containing "..". The first failure stops the
									// loop and leaves files copied before it in place.
									if (!isInside(destDir, destFile) || !ftpDownloadOutputStream(scriptItem.getNom(), destFile)) {
										error = true;
									} else {
										error = false;
									}
									if (error) {
										Log.w(TAG, "Erreur téléchargement " + scriptItem.getNom());
										break;
									}
								}
							}
							if (!error && mustUpdate) {
								result = true;
							} else {
								result = false;
							}
						} catch (final Exception e) {
							// result keeps its false value when parsing or a transfer throws.
							Log.e(TAG, "Exception ", e);
						}
					}
				}
			}
			ftpDisconnect();
		}
		return result;
	}

	/**
	 * Compares canonical paths, which resolve ".." and links. The separator is appended so that a
	 * sibling such as base+"x" does not pass as inside base. Any IOException counts as outside.
	 */
	private static boolean isInside(final File dir, final File file) {
		try {
			final String base = dir.getCanonicalPath();
			final String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (final IOException e) {
			return false;
		}
	}

	private boolean ftpConnect(final String host, final String username, final String password, final int port) {
		try {
			mFTPClient = new FTPClient();
			// connecting to the host
			mFTPClient.connect(host, port);
			// now check the reply code, if positive mean connection success
			if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
				// login using username & password
				final boolean status = mFTPClient.login(username, password);
				/*
				 * Set File Transfer Mode To make sure that we transfer the fa image properly. This should be done in the every program related with transferring binary files over FTP. e.g. sending and getting
				 * image file to and from ftp server.
				 */
				mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
				// Passive mode is set here, but getFileInfo switches to active mode, so transfers
				// made after any listing use active mode.
				mFTPClient.enterLocalPassiveMode();

				// Returns the login result; a negative connect reply or an exception gives false.
				return status;
			}
		} catch (final Exception e) {
			Log.e(TAG, "Error: could not connect to host " + host, e);
		}
		return false;
	}

	private boolean ftpDisconnect() {
		boolean success;
		try {
			// Any exception during logout or disconnect gives false, and the callers shown ignore
			// this value.
			mFTPClient.logout();
			mFTPClient.disconnect();
			success = true;
		} catch (final Exception f) {
			Log.e(TAG, "Error occurred while disconnecting from ftp server.");
			success = false;
		}
		return success;
	}

	private boolean ftpChangeDirectory(final String directory_path) {
		boolean success;
		try {
			// A negative server reply also returns false, and callers treat that as an
			// inaccessible directory.
			success = mFTPClient.changeWorkingDirectory(directory_path);
		} catch (final Exception e) {
			Log.e(TAG, "Error: could not change directory to " + directory_path);
			success = false;
		}
		return success;
	}

	private FTPFile getFileInfo(final String filename) {
		FTPFile result = null;
		try {
			mFTPClient.enterLocalActiveMode();
			// Only the first entry of the listing is used; an empty listing or an exception yields
			// null, which callers read as a missing file.
			final FTPFile[] ftpFiles = mFTPClient.listFiles(filename);
			if (ftpFiles.length != 0)
				result = ftpFiles[0];
		} catch (final Exception e) {
			Log.e(TAG, "Exception ftpPrintFilesList : ", e);
		}
		return result;
	}

	private boolean ftpDownloadOutputStream(final String srcFilePath, final File desFilePath) {
		boolean status = false;
		try {
			// The destination is created or truncated before the transfer, so a refused or failed
			// retrieve can leave an empty or partial local file.
			final OutputStream outputStream = new FileOutputStream(desFilePath);
			// false when the server refuses the transfer; the log line below is written either
			// way.
			status = mFTPClient.retrieveFile(srcFilePath, outputStream);
			outputStream.flush();
			outputStream.close();
			Log.i(TAG, "fichier copié : " + srcFilePath + " => " + desFilePath);
		} catch (final Exception e) {
			Log.e(TAG, "download failed (" + e.getMessage() + ")");
		}

		return status;
	}

	@Override
	public boolean getFile(final String sourceFileName, final String destFilePath) {
		boolean result = false;
		Log.d(TAG, "getFile " + sourceFileName);

		try {
			final File destDir = new File(destFilePath);

			if (ftpConnect(host, username, password, port)) {
				// An empty dossier skips the directory change and reads from the login directory.
				if (dossier.equals("") || ftpChangeDirectory(dossier)) {
					FTPFile ftpFile;
					if ((ftpFile = getFileInfo(sourceFileName)) == null) {
						Log.w(TAG, "Pas de fichier " + sourceFileName);
					} else {
						// Saved as destFilePath/sourceFileName under the same name as on the
						// server.
						final File f = new File(destDir, sourceFileName);
						result = ftpDownloadOutputStream(sourceFileName, f);
					}
				}
				ftpDisconnect();
			}
		} catch (final Exception e) {
			Log.e(TAG, "getFile", e);
		}

		return result;
	}

}
