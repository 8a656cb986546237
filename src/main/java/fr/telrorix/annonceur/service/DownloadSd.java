/*
 * Implements DownloadSource by reading from the roots listed by ExternalStorage, looking for
 * dossier/script.xml in each. checkScript tries every root until one holds the script and all its
 * items, and returns messages otherwise. downloadScript uses only the first root that has
 * script.xml and copies its files into an app-private directory when something is newer than the
 * previous date. copy does the byte transfer for both downloadScript and getFile.
 */
package fr.telrorix.annonceur.service;

import android.content.Context;
import android.util.Log;

import fr.telrorix.annonceur.utilities.ExternalStorage;
import fr.telrorix.annonceur.utilities.Script;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadSd implements DownloadSource {
	private static final String TAG = DownloadSd.class.getSimpleName();
	private Context context;
	/**
	 * Newest lastModified seen by the last downloadScript call that found script.xml; 0 before
	 * that.
	 */
	private long lastModifiledDateFile;
	private String dossier;

	public DownloadSd(final Context context, final String dossier) {
		this.context = context;
		this.dossier = dossier;
	}

	@Override
	public String getScriptPath() {
		return "sd://" + dossier;
	}

	@Override
	public long getLastModifiledDateFile() {
		return lastModifiledDateFile;
	}

	@Override
	public List<String> checkScript() {
		final List<String> result = new ArrayList<String>();

		Log.d(TAG, "checkScript " + getScriptPath());
		boolean exist = false;
		// A root whose script lists a missing item adds a message and the search goes on to the
		// next root, so messages from several roots can pile up.
		for (final String storage : ExternalStorage.getStorageDirectories()) {
			File script;
			// new File never returns null, so only exists() decides.
			if ((script = new File(storage, dossier + "/" + Script.SCRIPTXML)) != null && script.exists()) {
				exist = true;
				try {
					File srcFile;
					final Script.ScriptItem[] scriptItems = Script.Parse(script);
					for (final Script.ScriptItem scriptItem : scriptItems) {
						if ((srcFile = new File(storage, dossier + "/" + scriptItem.getNom())) == null || !srcFile.exists()) {
							result.add("Pas de fichier " + scriptItem.getNom());
							Log.w(TAG, "Pas de fichier " + scriptItem.getNom());
							exist = false;
							break;
						}
					}
				} catch (final Exception e) {
					result.add(e.getMessage());
					Log.e(TAG, "Exception ", e);
				}
				if (exist) {
					break;
				}
			}
		}
		// Added whenever no root passes, so it follows any missing-item messages from the roots
		// already tried.
		if (!exist) {
			result.add("Script introuvable");
		}
		return result;
	}

	@Override
	public boolean downloadScript(final long prevLastModifiledDateFile, final String dossierDestination) {
		boolean result = false;
		Log.d(TAG, "downloadScript " + getScriptPath());
		final File destDir = context.getDir(dossierDestination, Context.MODE_PRIVATE);
		for (final String storage : ExternalStorage.getStorageDirectories()) {
			File scriptFile;
			if ((scriptFile = new File(storage, dossier + "/" + Script.SCRIPTXML)) != null && scriptFile.exists()) {
				lastModifiledDateFile = scriptFile.lastModified();
				boolean error = false;
				// Same freshness rule as the FTP source: prev=1000, script.xml at 900 and one item
				// at 1500 make mustUpdate true, and all files are copied.
				boolean mustUpdate = lastModifiledDateFile > prevLastModifiledDateFile;
				try {
					File srcFile;
					final Script.ScriptItem[] scriptItems = Script.Parse(scriptFile);
					for (final Script.ScriptItem scriptItem : scriptItems) {
						if ((srcFile = new File(storage, dossier + "/" + scriptItem.getNom())) == null || !srcFile.exists()) {
							Log.w(TAG, "Pas de fichier " + scriptItem.getNom());
							error = true;
							break;
						} else {
							if (srcFile.lastModified() > lastModifiledDateFile) {
								lastModifiledDateFile = srcFile.lastModified();
							}
						}
						mustUpdate |= lastModifiledDateFile > prevLastModifiledDateFile;
					}
					if (!error && mustUpdate) {
						// script.xml is copied first; if that fails, error is already true and the
						// item loop stops on its first pass.
						if (!copy(scriptFile, new File(destDir, Script.SCRIPTXML))) {
							error = true;
						} else {
							error = false;
						}
						for (final Script.ScriptItem scriptItem : scriptItems) {
							final File scriptItemFile = new File(storage, dossier + "/" + scriptItem.getNom());
							final File destFile = new File(destDir, scriptItem.getNom());
							// isInside keeps item names from resolving outside destDir, and the
							// first failure stops the loop.
							if (error || !isInside(destDir, destFile) || !copy(scriptItemFile, destFile)) {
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
					Log.e(TAG, "Exception ", e);
				}
				// Stops after the first root that has script.xml, whatever the outcome, so later
				// roots are never used here.
				break;
			}
		}
		return result;
	}

	private static boolean isInside(final File dir, final File file) {
		try {
			final String base = dir.getCanonicalPath();
			final String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception gives false and can leave a
	 * partial destination file.
	 */
	public boolean copy(final File src, final File dst) {
		boolean result = false;

		try {
			final InputStream in = new FileInputStream(src);
			final OutputStream out = new FileOutputStream(dst);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();

			result = true;
		} catch (final Exception e) {
			Log.e(TAG, "Exception ", e);
		}
		return result;
	}

	@Override
	public boolean getFile(final String sourceFileName, final String destFilePath) {
		boolean result = false;
		// Takes the first root where dossier/sourceFileName exists; if no root has it, the result
		// stays false.
		for (final String storage : ExternalStorage.getStorageDirectories()) {
			final File f = new File(storage, dossier + "/" + sourceFileName);
			if ((f != null && f.exists())) {
				final File destFile = new File(destFilePath, sourceFileName);
				result = copy(f, destFile);
				break;
			}
		}
		return result;
	}

}
