package fr.telrorix.annonceur;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
