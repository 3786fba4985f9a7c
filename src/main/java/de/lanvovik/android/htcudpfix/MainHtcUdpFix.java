/*
 * Replaces the device's /system/bin/wpa_supplicant with a binary packaged as a raw resource, and
 * can restore it from a backup on external storage. On creation the resource is copied into the
 * cache directory, Wi-Fi is switched off and a disclaimer is shown. The patch and unpatch buttons
 * then drive doPatch and doUnpatch, which run su shell commands between remounting /system
 * read-write and back to read-only. Each of them ends in updateStatus, which refreshes the
 * displayed sizes and the patched or unpatched state.
 */
package de.lanvovik.android.htcudpfix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MainHtcUdpFix extends Activity {
	public static final int DIALOG_DISCLAIMER = 0;
	public static final int DIALOG_BAK_EXISTS = 1;
	
	public static final String LOGTAG = "HtcUdpFix";
	
	private Button patchButton;
	private Button unpatchButton;
	private TextView statusLine;
	private TextView activeFileLine;
	private TextView patchFileLine;
	private TextView backupFileLine;
	
	private File wpaSupp = new File("/system/bin/wpa_supplicant");
	/**
	 * Whether this file exists decides both the overwrite dialog on patch and whether the unpatch
	 * button is enabled.
	 */
	private File wpaSuppBak = new File(Environment.getExternalStorageDirectory(), "wpa_supplicant.bak");
	/**
	 * Assigned in onCreate because getCacheDir needs the activity context; onResume, which reads
	 * it through updateStatus, runs after onCreate.
	 */
	private File wpaSuppPatch;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        initLayout();
        initListeners();
        
        // Must be set before extractPatchFile writes to it and before onResume calls updateStatus.
        wpaSuppPatch = new File(getCacheDir(), "wpa_supplicant.fix");
        extractPatchFile();
        
        // Disable WiFi 
        WifiManager w = (WifiManager) getSystemService(WIFI_SERVICE);
        if(w.isWifiEnabled()) {
        	w.setWifiEnabled(false);
            toastMessage(getString(R.string.wifi_disabled), true);
        }
        
        // Show the disclaimer
        showDialog(DIALOG_DISCLAIMER);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	updateStatus();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	try {
    		// The extracted copy is deleted here, and the next onCreate extracts it again.
    		if(wpaSuppPatch.exists()) {
    			wpaSuppPatch.delete();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void extractPatchFile() {
	    try {
	    	InputStream in = getResources().openRawResource(R.raw.wpa_supplicant);
	    	BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(wpaSuppPatch));
	    	
	    	byte[] buff = new byte[1024];
	    	int read;
	    	// Copies in 1024-byte chunks until read returns -1; a read of 0 bytes just writes
	    	// nothing.
	    	while((read = in.read(buff)) >= 0) {
	    		out.write(buff, 0, read);
	    	}
	    	out.flush();
	    	out.close();
	    	in.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	// A failed copy removes the partial file, so doPatch's exists check reports the fix as
	    	// not found instead of copying a truncated binary.
	    	wpaSuppPatch.delete();
	    }
    }
    
    private void initLayout() {
    	patchButton = (Button)findViewById(R.id.patch);
    	unpatchButton = (Button)findViewById(R.id.unpatch);
    	statusLine = (TextView)findViewById(R.id.status);
    	activeFileLine = (TextView)findViewById(R.id.active_file);
    	patchFileLine = (TextView)findViewById(R.id.patch_file);
    	backupFileLine = (TextView)findViewById(R.id.backup_file);
    }
    
    private void initListeners() {
    	patchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An existing backup leads to a choice of overwrite, skip backup or abort; with no
				// backup the patch always makes one.
				if(wpaSuppBak.exists()) {
					showDialog(DIALOG_BAK_EXISTS);
				} else {
					doPatch(true);
				}
			}
		});
    	
    	unpatchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing false keeps the backup file after restoring it.
				doUnpatch(false);
			}
		});
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder;
    	Dialog dialog;
    	
    	switch (id) {
		case DIALOG_DISCLAIMER:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.disclaimer_title);
			builder.setMessage(R.string.disclaimer_msg);
			builder.setPositiveButton(R.string.ok, null);
			// With no other button and no cancel, the disclaimer can only be dismissed with OK.
			builder.setCancelable(false);
			dialog = builder.create();
			break;
		case DIALOG_BAK_EXISTS:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.backup_exists_title);
			builder.setMessage(R.string.backup_exists_msg);
			builder.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doPatch(true);
				}
			});
			builder.setNeutralButton(R.string.dont_backup, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Skips the backup copy, so the existing backup stays as it is.
					doPatch(false);
				}
			});
			builder.setNegativeButton(R.string.abort, null);
			builder.setCancelable(true);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
    	
    	return dialog;
    }
    
    private void updateStatus() {
    	// File.length() gives 0 for a missing file, so a failed extraction shows as 0 bytes.
    	activeFileLine.setText(wpaSupp.getName() + " (" + wpaSupp.length() + " bytes)");
    	patchFileLine.setText(wpaSuppPatch.getName() + " (" + wpaSuppPatch.length() + " bytes)");
    	if(wpaSuppBak.exists()) {
    		backupFileLine.setText(wpaSuppBak.getName() + " (" + wpaSuppBak.length() + " bytes)");
    		unpatchButton.setEnabled(true);
    	} else {
    		backupFileLine.setText(R.string.no_backup);
    		unpatchButton.setEnabled(false);
    	}
    	
    	// Only sizes are compared; equal lengths count as patched.
    	if(wpaSupp.length() != wpaSuppPatch.length()) {
    		statusLine.setText(R.string.status_unpatched);
    	} else {
    		statusLine.setText(R.string.status_patched);
    	}
    }
    
    private String[] getSystemStatus() {
    	ArrayList<String> out = runAsRoot("mount");
    	if(out != null) {
    		for(String outLine : out) {
    			// Takes the first mount line containing " /system " that splits into exactly six
    			// space-separated fields. Index 0 is logged as the device, 2 as the filesystem
    			// type and 3 as the options. The method returns null when su fails or no line
    			// matches.
    			if(outLine.indexOf(" /system ") >= 0) {
    				String[] status = outLine.split(" ");
    				if(status.length==6) {
	    				Log.d(LOGTAG, "System mount status: dev="+status[0]+", fs="+status[2]+", rw="+status[3].contains("rw"));
	    				return status;
    				}
    			}
    		}
    	}
    	
    	return null;
    }
    
    private boolean remountSystem(boolean rw) {
    	boolean remounted = false;
    	String[] status = getSystemStatus();
    	if(status != null) {
			// Builds "mount -o remount,rw -t <fs> <device> <mount point>" from those fields. The
			// result of runAsRoot is not checked, so true only means that a /system line was
			// found.
			runAsRoot("mount -o remount," + (rw ? "rw" : "ro") + " -t "+status[2] + " " + status[0] + " " + status[1]);
	    	remounted = true;
    	}
    	return remounted;
    }
    
    private String getCopyCmd(File source, File target) {
    	// The copy is done by shell redirection in the root shell, so paths containing spaces
    	// would split the command.
    	return "cat " + source.getAbsolutePath() + " > " + target.getAbsolutePath();
    }
    
    private void doPatch(boolean backup) {
    	if(!wpaSuppPatch.exists()) {
        	toastMessage(getString(R.string.fixnotfound));
        } else {
        	try {
        		Log.d(LOGTAG, "Creating empty BAK file as " + wpaSuppBak.getAbsolutePath());
        		// Creating the empty file as the app, then testing canWrite, checks that external
        		// storage is writable before /system is touched. createNewFile returns false for
        		// an existing file and leaves it intact.
        		boolean succ = wpaSuppBak.createNewFile();
        		Log.d(LOGTAG, "Created BAK: " + succ);
        	} catch (Exception e) {
        		e.printStackTrace();
        		wpaSuppBak.delete();
        	}
        	if(!wpaSuppBak.canWrite()) {
        		toastMessage(getString(R.string.error_backup), true);
        	} else {
        		remountSystem(true);
	        	if(backup) {
		        	ArrayList<String> ret = runAsRoot(getCopyCmd(wpaSupp, wpaSuppBak));
		        	if(ret == null) {
		        		// A failed backup copy would leave the empty placeholder. Deleting it
		        		// keeps updateStatus from enabling unpatch with an empty backup.
		        		if(wpaSuppBak.length() == 0) {
		        			wpaSuppBak.delete();
		        		}
	        			toastMessage(getString(R.string.error_backup), true);
	        			// /system is set back to read-only before the early return.
	        			remountSystem(false);
		        		updateStatus();
		        		return;
		        	}
	        	}
	        	ArrayList<String> ret = runAsRoot(getCopyCmd(wpaSuppPatch, wpaSupp));
	        	// null means su could not run or the command exited non-zero.
	        	if(ret == null) {
	        		toastMessage(getString(R.string.error_patch), true);
	        	} else {
	        		toastMessage(getString(R.string.patch_applied), true);
	        	}
	        	remountSystem(false);
        	}
        }    	
        updateStatus();
    }
    
    private void doUnpatch(boolean removeBackup) {
    	remountSystem(true);
    	// Reachable only with the unpatch button enabled, which requires the backup to exist.
    	ArrayList<String> ret = runAsRoot(getCopyCmd(wpaSuppBak, wpaSupp));
    	if(removeBackup) {
    		runAsRoot("rm " + wpaSuppBak.getAbsolutePath());
    	}
    	remountSystem(false);
    	updateStatus();
    	// Failures show only runAsRoot's own toast.
    	if(ret != null) {
    		toastMessage(getString(R.string.patch_reverted), true);
    	}
    }
    
    /**
     * Run a command as superuser and return its output
     * @param command Command to run, should not contain a newline
     * @return All output or null if an error occured
     */
    private ArrayList<String> runAsRoot(String command) {
    	Log.d(LOGTAG, "Running as ROOT: " + command);
    	try {
			// Starts a root shell and feeds it the command followed by "exit" on stdin. The exit
			// line ends the shell, so waitFor returns. Output lines are read only after the
			// process has exited.
			Process p = Runtime.getRuntime().exec("su");
			ArrayList<String> commandOutput = new ArrayList<String>();
			
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			
			try {
				p.waitFor();
				// A non-zero exit returns null through the final statement below, since finally
				// does not return.
				if(p.exitValue() != 0) {
					toastMessage("Error executing command: " + command);
			    	Log.d(LOGTAG, "Exit value was " + p.exitValue());
				} else {
					String line = null;
					while(((line = br.readLine()) != null)) {
						Log.d(LOGTAG, "OUTPUT="+line);
						commandOutput.add(line);
					}
			    	Log.d(LOGTAG, "Exit value was " + p.exitValue());
			    	return commandOutput;
				}
			} catch (InterruptedException e) {
				toastMessage("not root");
				e.printStackTrace();
				return null;
			} finally {
				// The process is destroyed on every path through the inner try, including the
				// successful return.
				p.destroy();
			}
		} catch (IOException e) {
			toastMessage("not root");
			e.printStackTrace();
			return null;
		}
		return null;
    }
    
    private void toastMessage(String text) {
    	// One-argument messages use the short toast duration.
    	toastMessage(text, false);
    }
    private void toastMessage(String text, boolean longDuration) {
    	Toast.makeText(this, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
