package de.lanvovik.android.htcudpfix;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int active_file=0x7f060000;
        public static final int backup_file=0x7f060001;
        public static final int patch=0x7f060004;
        public static final int patch_file=0x7f060002;
        public static final int status=0x7f060003;
        public static final int unpatch=0x7f060005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int wpa_supplicant=0x7f040000;
    }
    public static final class string {
        public static final int abort=0x7f050013;
        public static final int active_file=0x7f050007;
        public static final int app_name=0x7f050000;
        public static final int author=0x7f05000e;
        public static final int backup_exists_msg=0x7f050010;
        public static final int backup_exists_title=0x7f05000f;
        public static final int backup_file=0x7f050008;
        public static final int bugzilla=0x7f05000d;
        public static final int desc1=0x7f050001;
        public static final int desc2=0x7f050002;
        public static final int desc3=0x7f050003;
        public static final int disclaimer_msg=0x7f05001b;
        public static final int disclaimer_title=0x7f05001a;
        public static final int dont_backup=0x7f050012;
        public static final int error_backup=0x7f050018;
        public static final int error_patch=0x7f050019;
        public static final int fixnotfound=0x7f050014;
        public static final int no_backup=0x7f05000a;
        public static final int ok=0x7f05001c;
        public static final int overwrite=0x7f050011;
        public static final int patch=0x7f05000b;
        public static final int patch_applied=0x7f050015;
        public static final int patch_file=0x7f050009;
        public static final int patch_reverted=0x7f050016;
        public static final int status=0x7f050004;
        public static final int status_patched=0x7f050006;
        public static final int status_unpatched=0x7f050005;
        public static final int unpatch=0x7f05000c;
        public static final int wifi_disabled=0x7f050017;
    }
}
