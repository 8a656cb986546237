package fr.telrorix.annonceur;

public final class R {
    public static final class array {
        public static final int pref_sync_frequency_titles=0x7f060000;
        public static final int pref_sync_frequency_values=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int layout=0x7f090004;
        public static final int menu_settings=0x7f090005;
        public static final int pager=0x7f090000;
        public static final int playDemo=0x7f090003;
        public static final int textView1=0x7f090001;
        public static final int textViewProblem=0x7f090002;
    }
    public static final class layout {
        public static final int main_activity=0x7f030000;
        public static final int player_activity=0x7f030001;
    }
    public static final class menu {
        public static final int main_activity=0x7f080000;
    }
    public static final class string {
        public static final int annonceur=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int check_source=0x7f05000a;
        public static final int check_update=0x7f050025;
        public static final int download_new_update=0x7f050027;
        public static final int licence_error=0x7f050004;
        public static final int no_active_host=0x7f050005;
        public static final int no_licence=0x7f050003;
        public static final int ok=0x7f050002;
        public static final int play_demo=0x7f050009;
        public static final int pref_header_ftp=0x7f050014;
        public static final int pref_header_general=0x7f050010;
        public static final int pref_header_licence=0x7f05000d;
        public static final int pref_header_sd=0x7f050021;
        public static final int pref_header_smb=0x7f05001b;
        public static final int pref_title_clear=0x7f050013;
        public static final int pref_title_ftp_host=0x7f050016;
        public static final int pref_title_ftp_password=0x7f050018;
        public static final int pref_title_ftp_path=0x7f050019;
        public static final int pref_title_ftp_port=0x7f05001a;
        public static final int pref_title_ftp_username=0x7f050017;
        public static final int pref_title_ftp_using=0x7f050015;
        public static final int pref_title_licence_cle=0x7f05000f;
        public static final int pref_title_licence_tabletteId=0x7f05000e;
        public static final int pref_title_sd_path=0x7f050023;
        public static final int pref_title_sd_using=0x7f050022;
        public static final int pref_title_smb_host=0x7f05001d;
        public static final int pref_title_smb_password=0x7f05001f;
        public static final int pref_title_smb_path=0x7f050020;
        public static final int pref_title_smb_username=0x7f05001e;
        public static final int pref_title_smb_using=0x7f05001c;
        public static final int pref_title_sync_frequency=0x7f050011;
        public static final int pref_title_test=0x7f05000c;
        public static final int pref_title_version=0x7f050012;
        public static final int source_test=0x7f050006;
        public static final int source_test_failed=0x7f050008;
        public static final int source_test_ok=0x7f050007;
        public static final int title_activity_settings=0x7f05000b;
        public static final int update_app=0x7f050024;
        public static final int update_error=0x7f050026;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class xml {
        public static final int pref_ftp=0x7f040000;
        public static final int pref_general=0x7f040001;
        public static final int pref_headers=0x7f040002;
        public static final int pref_licence=0x7f040003;
        public static final int pref_sd=0x7f040004;
        public static final int pref_smb=0x7f040005;
    }
}
