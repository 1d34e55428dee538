/*
 * Runs a firmware recovery for a Bluetooth device. The user picks a device from DevListActivity,
 * and onStart reads the choice back from the shared BleHandler.recDevice field. Tapping the
 * recovery text starts a chain of steps: download a property list, read its "url" entry, download
 * the firmware file from that address, then start the Nordic DFU service with the downloaded path.
 * A single progressDialog field is reused by each step and is closed by dissDig or by the DFU
 * listener callbacks. A screen wake lock is held between onResume and onPause so the display stays
 * on during the transfer.
 */
package com.zalderia.health.thr;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.wevey.selector.dialog.DialogInterface;
import com.wevey.selector.dialog.MDAlertDialog;
import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.dfu.scanner.DfuService;
import com.zalderia.health.one.DevListActivity;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.DownloadUtil;
import com.zalderia.health.tools.Tools;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class RecoveryActivity extends BaseActivity {

    private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
    private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";

    /**
     * SELECT_FILE_REQ is passed by openFile and matched in onActivityResult.
     * REQUEST_EXTERNAL_STRONGE has the same value, 1, but it is only used for permission requests,
     * which come back through onRequestPermissionsResult, so the two never meet.
     */
    private static final int SELECT_FILE_REQ = 1;
    static private int REQUEST_EXTERNAL_STRONGE = 1;


    /**
     * Copied from BleHandler.recDevice in onStart. onUploadClicked reads its address and name, so
     * it must be non-null before the DFU step starts.
     */
    private BluetoothDevice mSelectedDevice;
    private int mFileType;
    /**
     * Both are passed together to setZip. mFilePath is filled either by upVersion after the
     * firmware download or by onActivityResult for a file-scheme pick.
     */
    private Uri mFileStreamUri;
    private String mFilePath;

    /**
     * Each step calls ProgressDialog.show and overwrites this reference, so dissDig only ever
     * dismisses the most recently shown dialog.
     */
    private ProgressDialog progressDialog;


    private boolean mResumed;
    private int mFileTypeTmp; // This value is being used when user is selecting a file not to overwrite the old value (in case he/she will cancel selecting file)
    TextView findtxt;

    /**
     * A new wake lock is created and acquired on every resume and released on every pause, so at
     * most one is held while the activity is in the foreground.
     */
    PowerManager pManager;
    PowerManager.WakeLock mWakeLock;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery);

        // On API 23 and above, storage access needs a runtime grant. The request is only made when
        // WRITE_EXTERNAL_STORAGE is not yet granted.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STRONGE);
            }
        }


        changeTitle(getString(R.string.firmware_recovery));
        showBack();
        // Clearing the shared device on create means a device chosen during an earlier visit is
        // not reused. The label and mSelectedDevice stay unset until a new pick is made.
        BleHandler.getInstance(_context).recDevice = null;

        // Register the DfuProgressListener so the DFU callbacks reach this activity
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        LinearLayout seldev = (LinearLayout) findViewById(R.id.seldev);

        // Opens the device list with the boolean extra "rec" set to true. When the user comes
        // back, onStart picks up whatever BleHandler.recDevice then holds.
        seldev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(_context, DevListActivity.class);
                intent.putExtra("rec", true);
                startActivity(intent);
            }
        });

        findtxt = (TextView) findViewById(R.id.findtxt);

        TextView rectxt = (TextView) findViewById(R.id.rectxt);
        rectxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a chosen device the recovery cannot run. The dialog's right button opens
                // the same device list as the seldev row, and the left button just closes the
                // dialog. With a device, the download chain begins at checkVersion.
                if (BleHandler.getInstance(_context).recDevice == null) {
                    MDAlertDialog dialog4 = new MDAlertDialog.Builder(RecoveryActivity.this)
                            .setHeight(0.21f)
                            .setWidth(0.7f)
                            .setTitleVisible(true)
                            .setTitleText(getString(R.string.prompt))
                            .setTitleTextColor(R.color.black_light)
                            .setContentText(getString(R.string.select_equipment))
                            .setContentTextColor(R.color.black_light)
                            .setLeftButtonText(getString(R.string.cancel))
                            .setLeftButtonTextColor(R.color.gray)
                            .setRightButtonText(getString(R.string.ok))
                            .setRightButtonTextColor(R.color.black_light)
                            .setTitleTextSize(16)
                            .setContentTextSize(14)
                            .setButtonTextSize(14)
                            .setOnclickListener(new DialogInterface.OnLeftAndRightClickListener<MDAlertDialog>() {
                                @Override
                                public void clickLeftButton(MDAlertDialog dialog, View view) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void clickRightButton(MDAlertDialog dialog, View view) {
                                    Intent intent = new Intent(_context, DevListActivity.class);
                                    intent.putExtra("rec", true);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .build();
                    dialog4.show();
                } else {
                    checkVersion();
                }
            }
        });



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission_storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission_storage != PackageManager.PERMISSION_GRANTED) {
                // 请求存储权限
                String[] PERMISSION_STORAGE = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, PERMISSION_STORAGE, REQUEST_EXTERNAL_STRONGE);
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs on return from DevListActivity, so the name label and mSelectedDevice
        // follow the latest choice. When recDevice is null, the earlier values are left as they
        // were.
        if (BleHandler.getInstance(_context).recDevice != null) {
            findtxt.setText(BleHandler.getInstance(_context).recDevice.getName());
            mSelectedDevice = BleHandler.getInstance(_context).recDevice;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pManager = ((PowerManager) getSystemService(POWER_SERVICE));
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness. ON_AFTER_RELEASE lets it
        // stay on a little longer after onPause releases the lock.
        mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "softup");
        mWakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers a pause that comes before any resume has created the lock.
        if (mWakeLock != null)
            mWakeLock.release();
    }


    public void checkVersion() {
        // The last two arguments make the dialog indeterminate and not cancelable, so only dissDig
        // can close it.
        progressDialog = ProgressDialog.show(this, getString(R.string.prompt), getString(R.string.upgrading_firmware), true, false);
        DownloadUtil.get().download("http://203.0.113.10/app_up/BL-P3.plist", "health", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                // The result is posted to the UI thread because dismissing the dialog and showing
                // alerts are view operations. On success the dialog is closed and checkUp parses
                // the file that was just saved.
                RecoveryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dissDig();
                        checkUp();
                    }
                });
                System.out.print("");
            }

            @Override
            public void onDownloading(int progress) {
                // Download progress is only printed; the dialog does not show a percentage.
                System.out.print(progress + "");
            }

            @Override
            public void onDownloadFailed() {
                System.out.print("");
                RecoveryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dissDig();
                        Tools.showAlert3(_context, getString(R.string.upgrading_failed));
                    }
                });
            }
        });
    }

    String upurl;

    public void checkUp() {
        try {
            // Reads the file at DownloadUtil's shared filePath, which after the property-list
            // download points to that file. An unreadable file, a non-dictionary root or a missing
            // "url" key all end in the catch block and show the failure alert.
            NSDictionary root = (NSDictionary) PropertyListParser.parse(new File(DownloadUtil.get().filePath));
            upurl = root.get("url").toJavaObject().toString();
            // The URL taken from the property list is passed to upVersion unchanged.
            upVersion(upurl);
        } catch (Exception e) {
            Tools.showAlert3(_context, getString(R.string.upgrading_failed));
        }
    }


    public void upVersion(String url) {
        progressDialog = ProgressDialog.show(this, getString(R.string.prompt), getString(R.string.downloading_firmware), true, false);
        // Uses the same DownloadUtil singleton, so filePath now points to the firmware file. It is
        // copied into mFilePath before posting to the UI thread, where onUploadClicked reads it.
        DownloadUtil.get().download(url, "health", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                mFilePath = DownloadUtil.get().filePath;
                RecoveryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dissDig();
                        onUploadClicked();
                    }
                });
                System.out.print("");
            }

            @Override
            public void onDownloading(int progress) {
                System.out.print(progress + "");
            }

            @Override
            public void onDownloadFailed() {
                RecoveryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dissDig();
                        Tools.showAlert3(_context, getString(R.string.upgrading_failed));
                    }
                });
                System.out.print("");
            }
        });
    }


    /**
     * Splits on '/' and keeps the first segment as it is. It passes each later segment through
     * URLEncoder.encode with the given charset name and appends it after a '/'. If encoding
     * throws, that segment is appended unchanged. Finally every '+' becomes %20. Since
     * String.split drops trailing empty strings, "a/b/" rebuilds as "a/b", while an inner "//"
     * survives as an empty segment.
     */
    public String encodeGB(String string) {
        //转换中文编码
        String split[] = string.split("/");
        for (int i = 1; i < split.length; i++) {
            try {
                split[i] = URLEncoder.encode(split[i], "");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            split[0] = split[0] + "/" + split[i];
        }
        split[0] = split[0].replaceAll("\\+", "%20");//处理空格
        return split[0];
    }


    private void queryDownloadStatus() {

    }


    /**
     * Logs the download id carried by the intent, with 0 when the extra is absent, and then calls
     * queryDownloadStatus.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("intent", "" + intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
            queryDownloadStatus();
        }
    };


    /**
     * Opens the file chooser dialog to let the user pick a zip file.
     */
    public void openFile() {
        // Asks the system picker for an openable zip. The choice comes back to onActivityResult
        // under SELECT_FILE_REQ.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, SELECT_FILE_REQ);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister the DfuProgressListener
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    /**
     * Callbacks from the DFU service. They log the DFU state, close the progress dialog
     * and cancel the DFU notification when the process ends.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.i("xxxx", "onDeviceConnecting");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.i("xxxx", "onDfuProcessStarting");

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.i("xxxx", "onEnablingDfuMode");
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.i("xxxx", "onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.i("xxxx", "onDeviceDisconnecting");
            // Closes the dialog as soon as the device begins disconnecting, before the completion
            // or abort callbacks arrive. A second dismiss of an already closed dialog does
            // nothing.
            dissDig();
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // Waits 200 ms before closing the dialog and cancelling the DFU service's notification
            // by its NOTIFICATION_ID.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("xxxx", "onDfuCompleted");
                    dissDig();
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.i("xxxx", "");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dissDig();
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);

        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // Only the part counts are logged; the percent and the speeds are not shown to the
            // user.
            Log.i("xxxx", "Progress=" + currentPart + ":" + partsTotal);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dissDig();
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);
        }

    };

    /**
     * Starts the DFU upload of the downloaded firmware to the selected device.
     */
    public void onUploadClicked() {
        progressDialog = ProgressDialog.show(this, getString(R.string.prompt), getString(R.string.l_loading), true, false);
        // Packet receipt notifications are turned on only below API 23.
        final boolean packetReceiptNotificationEnabled = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        String value = "12";
        int numberOfPackets = 12;
        try {
            // The text "12" parses to 12, the same as the default, so the catch block leaves the
            // count unchanged.
            numberOfPackets = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // keep the default
        }

        // Needs a non-null mSelectedDevice for getAddress and getName. Bonding is not kept, DFU is
        // not forced, and the buttonless secure DFU option is enabled.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mSelectedDevice.getAddress())
                .setDeviceName(mSelectedDevice.getName())
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(packetReceiptNotificationEnabled)
                .setPacketsReceiptNotificationsValue(numberOfPackets)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // On the download path mFileStreamUri is still null here, so the zip is given only by
        // mFilePath.
        starter.setZip(mFileStreamUri, mFilePath);
        // Starts DfuService in the background. Its progress and end states come back through
        // mDfuProgressListener.
        starter.start(this, DfuService.class);

    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled or failed picks are ignored and the current selection stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_FILE_REQ: {
                    // clear previous data
                    mFileType = mFileTypeTmp;
                    mFilePath = null;
                    mFileStreamUri = null;

                    // and read new one
                    final Uri uri = data.getData();

                    // only a 'file' scheme URI gives a direct path
                    if (uri.getScheme().equals("file")) {
                        // the direct path to the file has been returned
                        final String path = uri.getPath();
                        final File file = new File(path);
                        mFilePath = path;
                    }
                    break;
                }
            }
        }
    }


    /**
     * Called at the end of each download step and from the DFU callbacks. It needs progressDialog
     * to have been shown at least once, or the call has nothing to dismiss.
     */
    public void dissDig() {
        progressDialog.dismiss();
    }


    public void getWversion() {
        // Wraps an empty payload with Tools.makeSend and sends the frame through the BleHandler
        // singleton, which is built from the application context.
        byte[] smsg = Tools.makeSend(new byte[]{});
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, which is why the length is
        // checked first. Even when the permission is granted no further action is taken, so the
        // screen works the same either way.
        if (grantResults.length > 0 && requestCode == REQUEST_EXTERNAL_STRONGE) {// 如果权限被拒绝，grantResults 为空
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 权限被允许
            }
        }
    }

}
