/*
 * Runs the app's main screen, which combines a Bluetooth LE device controller with a local music
 * player. It binds BleService, starts a scan once the service initializes, and handles the
 * service's broadcasts in BleReceiver: found devices fill mDevices, discovered services set
 * mBleConnected, and an unexpected disconnect queues a reconnect five seconds later. Color and FM
 * broadcasts are turned into three-value arrays and sent to the connected device. Music comes from
 * MediaStore into a full list and a favorites list; musicListFlag with mMusicIndex or
 * mFavoMusicIndex picks the current track, and the random and repeat modes steer skip and
 * previous.
 */
package com.sylatia.respeed.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sylatia.respeed.R;
import com.sylatia.respeed.adapter.DeviceListAdapter;
import com.sylatia.respeed.db.MyDataController;
import com.sylatia.respeed.domain.BleDevice;
import com.sylatia.respeed.domain.MusicInfo;
import com.sylatia.respeed.service.BleService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener for the settings, connection and playlist buttons; other
 * views get anonymous listeners in initView. Bluetooth work is delegated to the bound BleService,
 * and its results come back as broadcasts to BleReceiver.
 */
public class MainActivity extends BaseActivity implements
        View.OnClickListener {
    // 定义一个常量,记录当前的请求码
    private static final int ENABLE_BT_REQUEST_ID = 1;
    private static final String TAG = "MainActivity";
    /**
     * Created and registered in initReceiver, unregistered in onDestroy.
     */
    private BleReceiver mBleReceiver;
    /**
     * Scanned devices, one entry per address compared without regard to case; filled by
     * addDeviceToList, searched by getCachedDevice and changeDeviceStatus, and exposed through
     * getmDevices.
     */
    private List<BleDevice> mDevices = new ArrayList<BleDevice>();
    private TextView tv_state; // 标题栏中的蓝牙连接状态文本
    private ImageView iv_about; // 显示设置界面的按钮
    private ImageView iv_connect; // 显示蓝牙设备的连接弹出API的显示窗口
    private ConnectionPopupWindow connectionPopupWindow; // 连接蓝牙设备的弹出窗口
    private SettingPopupWindow settingPopupWindow; // 设置界面的弹出窗口
    private ProgressDialog mProgressDialog; // 搜索蓝牙设备的弹出窗口
    private DeviceListAdapter deviceListAdapter; // 蓝牙设备列表的适配器
    private BleService mBleService; // 自定义的蓝牙设备服务
    private SharedPreferences sp; // 存放收藏列表
    private SharedPreferences spColor; // 存放发送的颜色
    // 播放音乐相关
    private ImageButton btn_menu; // 显示播放列表弹出窗口的按钮
    private MusicListPopupWindow musicListPopupWindow; // 播放列表的弹出窗口
    private List<MusicInfo> allMusicList; // 本地音乐列表
    private List<MusicInfo> favoMusicList; // 收藏音乐列表
    private MusicListAdapter allMusicListAdapter; // 所有音乐列表适配器
    private MusicListAdapter favoMusicListAdapter; // 收藏音乐列表适配器
    private TextView tv_musicName; // 当前播放的音乐
    private TextView tv_currentTime; // 当前播放时间
    private TextView tv_totalTime; // 音乐总的播放时间
    private SeekBar mPlaySeekbar; // 拖动条对象
    private ImageView mPlayImage; // 播放音乐的图片
    private MediaPlayer mMusicPlayer = null; // 播放音乐的类
    private int mMusicIndex = -1; // 记录播放的当前全部音乐下表，为负值是说明没有播放的音乐
    private int mFavoMusicIndex = -1; // 记录播放的当前收藏音乐下表，为负值是说明没有播放的音乐
    /**
     * The what code for the delayed reconnect message; BleReceiver queues it five seconds after an
     * unexpected disconnect, with the address in obj.
     */
    private static final int HANDLER_WHAT_TIMER_FOR_RECONNECT = 2;
    /**
     * Device whose GATT services were last discovered, looked up in mDevices by BleReceiver and
     * cleared on any disconnect. Color and FM commands are refused while it is null, and reconnect
     * attempts run only while it is null.
     */
    private BleDevice mBleConnected = null;
    private ToggleButton love;
    private int musicListFlag = 0; // 0表示全部音乐，1表示收藏音乐
    private boolean justDisconnected = false; // 为了区分主动断开和连接丢失
    /**
     * Preferences file "mode" holding RANDOM_MODE and CIRCLE_MODE, read in onCreate and written in
     * onStop.
     */
    private SharedPreferences modeSp;
    private ToggleButton tb_randomMode;
    /**
     * 1 while random play is on, 0 otherwise; mirrored from tb_randomMode by its listener.
     */
    private int randomMode;
    private ToggleButton tb_circleMode;
    /**
     * 1 while the current track is kept on skip, previous and completion, 0 otherwise; when it is
     * 1 it overrides random mode.
     */
    private int circleMode;
    /**
     * Indices already drawn by doRandomNext for the full list, so random play avoids repeats until
     * every index has come up once; favoRandomList does the same for the favorites.
     */
    private List<Integer> randomList = new ArrayList<Integer>();
    private List<Integer> favoRandomList = new ArrayList<Integer>();
    /**
     * Public request code; a result with it makes onActivityResult read the stored color index and
     * show it in the settings popup.
     */
    public static final int COLOR_CHANGE = 2;
    private boolean isExit = false; // 用户点击返回按钮是否退出程序
    /**
     * Fetched lazily in requestAudioFocus.
     */
    private AudioManager mAudioMgr;
    /**
     * Stays null on API level 7 and below, where initAudioFocusListener creates nothing.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = null;
    /**
     * Kept in a field so onDestroy can stop the telephony updates by passing the same listener
     * with LISTEN_NONE.
     */
    private PhoneStateListener mPhoneCallListener;

    /**
     * 0 selects the full list, 1 the favorites; play, skip, previous, the playlist click handler
     * and the adapters all branch on it.
     */
    public int getMusicListFlag() {
        return musicListFlag;
    }

    /**
     * Switches which list and which index the playback methods use; the index of the other list is
     * kept as it was.
     */
    public void setMusicListFlag(int musicListFlag) {
        this.musicListFlag = musicListFlag;
    }

    // 对别人暴露接口，返回发现的蓝牙设备列表
    public List<BleDevice> getmDevices() {
        return mDevices;
    }

    /**
     * Null until the service connection delivers the binder, and again after
     * onServiceDisconnected.
     */
    public BleService getmBleService() {
        return mBleService;
    }

    /**
     * 初始化各个组件
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without BLE support the activity finishes, but finish takes effect only after onCreate
        // returns, so the setup below still runs.
        if (!checkBleHardwareAvailable()) {
            Toast.makeText(this, "BLE Hardware is required but not available!",
                    Toast.LENGTH_LONG).show();
            finish();
        }

        // If Bluetooth is off the system enable prompt is started; its outcome arrives in
        // onActivityResult under ENABLE_BT_REQUEST_ID, and setup here goes on without waiting for
        // it.
        if (!isBtEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
        }
        setContentView(R.layout.activity_main);

        // Binds the service, registers the broadcast receiver and the call and focus listeners,
        // then loads music; loadMusicData has to run before initView, whose adapters wrap the two
        // list objects it creates.
        initService();
        initReceiver();
        registerPhoneCallListener();
        initAudioFocusListener();
        loadMusicData(); // 加载本地音乐

        // The saved modes are only copied into fields here; onResume pushes them into the toggles
        // that initView finds.
        modeSp = getSharedPreferences("mode", Context.MODE_PRIVATE);
        randomMode = modeSp.getInt("RANDOM_MODE", 0);
        circleMode = modeSp.getInt("CIRCLE_MODE", 0);

        initView();

        // 收藏按钮的监听
        love.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Marks or unmarks the current track of the active list in the "favo" preferences,
            // keyed by the track id as a string; marking stores true and unmarking removes the
            // key, because loading only checks whether the key is present. With no track selected
            // a toast is shown and the toggle is set back. The MusicInfo flag and the favorites
            // list are not touched here; they change when loadMusicData runs again.
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // check为true表示收藏，false表示不收藏
                int index = musicListFlag == 0 ? mMusicIndex : mFavoMusicIndex;
                List<MusicInfo> list = musicListFlag == 0 ? allMusicList : favoMusicList;
                if (index == -1) {
                    Toast.makeText(MainActivity.this, R.string.no_selected_music,
                            Toast.LENGTH_SHORT).show();
                    if (isChecked) {
                        love.setChecked(false);
                    } else {
                        love.setChecked(true);
                    }
                } else {
                    if (isChecked) {
                        SharedPreferences.Editor editor = sp.edit();
                        if (index != -1) {
                            editor.putBoolean(String.valueOf(list.get(
                                    index).getId()), true);
                            editor.commit();
                        }
                    } else {
                        if (index != -1
                                && sp.contains(String.valueOf(list.get(
                                        index).getId()))) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.remove(String.valueOf(list.get(
                                    index).getId()));
                            editor.commit();
                        }
                    }
                }
            }
        });

    }

    /**
     * 注册电话状态监听器（暂停和重新播放音乐）
     */
    private void registerPhoneCallListener() {
        mPhoneCallListener = new MyPhoneCallListener();
        // 获取系统服务（获取系统电话服务对象）
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // 主动去监听电话的状态监听
        tm.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * 初始化音频焦点监听（暂停音乐播放）
     */
    private void initAudioFocusListener() {
        // Focus callbacks exist from API level 8, so on older levels the listener stays null. Only
        // a lasting loss pauses playback; a gain only logs and does not resume.
        if (Build.VERSION.SDK_INT > 7) {
            mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        Log.i("focusChange", "------get");
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // 长时间失去焦点：暂停播放
                        Log.i("focusChange", "------lost");
                        if (mMusicPlayer.isPlaying()) {
                            mPlayImage.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.play_music));
                            mMusicPlayer.pause();
                        }
                    }
                }

            };
        }

    }

    /**
     * True only when a BluetoothManager and an adapter exist and the package manager reports the
     * BLE feature; any missing piece gives false.
     */
    private boolean checkBleHardwareAvailable() {
        final BluetoothManager bluetoothManager = (BluetoothManager) this
                .getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            final BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (adapter != null) {
                return getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_BLUETOOTH_LE);
            }
        }
        return false;
    }

    /**
     * Reports whether the adapter is switched on; it also returns false when there is no manager
     * or no adapter.
     */
    public boolean isBtEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) this
                .getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            final BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (adapter != null) {
                return adapter.isEnabled();
            }
        }
        return false;
    }

    /**
     * The favorites are filtered out of allMusicList, so the full list must be rebuilt first.
     */
    private void loadMusicData() {
        loadAllMusicList();
        initFavoMusicList();
    }

    /**
     * 初始化配置文件中的信息
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Only the on state is applied here: setChecked fires the toggle listeners, which store
        // the same mode value again, while a 0 leaves the toggles as they are.
        if (randomMode == 1) {
            tb_randomMode.setChecked(true);
        }

        if (circleMode == 1) {
            tb_circleMode.setChecked(true);
        }
    }

    /**
     * 把标志位存放到文件中
     */
    @Override
    protected void onStop() {
        super.onStop();
        // commit writes synchronously, so both modes are stored by the time onStop returns.
        SharedPreferences.Editor editor = modeSp.edit();
        editor.putInt("RANDOM_MODE", randomMode);
        editor.putInt("CIRCLE_MODE", circleMode);
        editor.commit();
    }

    private void initService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later
        // through mServiceConnection, so mBleService is null until then.
        Intent bleIntent = new Intent(this, BleService.class);
        Log.i("bindService", "enter");
        bindService(bleIntent, mServiceConnection, BIND_AUTO_CREATE);
        Log.i("onBind", "exit");
    }

    private void initReceiver() {
        mBleReceiver = new BleReceiver();
        // The ble actions report service events, while CONNECT_FM and ACTION_CHANGE_COLOR carry
        // commands to send to the connected device; all of them are handled in
        // BleReceiver.onReceive.
        IntentFilter bleFilter = new IntentFilter();
        bleFilter.addAction("com.sylatia.ble.action.device_gatt_services_discovered");
        bleFilter.addAction("com.sylatia.ble.action.device_found");
        bleFilter.addAction("com.sylatia.ble.action.device_connected");
        bleFilter.addAction("com.sylatia.ble.action.device_disconnected");
        bleFilter.addAction("com.sylatia.ble.action.device_scanning");
        bleFilter.addAction("com.sylatia.ble.action.device_stop_scan");
        // 连接FM
        bleFilter.addAction("CONNECT_FM");
        // 改变颜色
        bleFilter.addAction("ACTION_CHANGE_COLOR");
        // From API 33 a receiver registered at runtime must say whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBleReceiver, bleFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBleReceiver, bleFilter);
        }
    }

    /**
     * 初始化视图和监听器
     */
    private void initView() {
        // The adapters hold the list objects built by loadMusicData; because those lists are later
        // cleared and refilled in place rather than replaced, the same adapters keep showing
        // current contents.
        allMusicListAdapter = new MusicListAdapter(allMusicList);
        favoMusicListAdapter = new MusicListAdapter(favoMusicList);
        deviceListAdapter = new DeviceListAdapter(this);
        love = (ToggleButton) this.findViewById(R.id.love);
        iv_about = (ImageView) findViewById(R.id.iv_about);
        iv_connect = (ImageView) findViewById(R.id.iv_connect);
        tv_state = (TextView) findViewById(R.id.tv_state);
        btn_menu = (ImageButton) findViewById(R.id.btn_menu);
        tv_musicName = (TextView) findViewById(R.id.music_name);
        tv_currentTime = (TextView) findViewById(R.id.current_Time);
        tv_totalTime = (TextView) findViewById(R.id.total_Time);
        mPlaySeekbar = (SeekBar) findViewById(R.id.play_SeekBar);
        // Seeking happens only when the user lets go of the thumb; progress and max are both in
        // milliseconds, since showMusicInfo sets the max from the track duration.
        mPlaySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changePlayProgress(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {

            }
        });
        tb_randomMode = (ToggleButton) findViewById(R.id.random);
        tb_circleMode = (ToggleButton) findViewById(R.id.circle);
        // The mode toggles only change the int fields; the new mode takes effect on the next play,
        // skip or previous, and onStop saves it.
        tb_randomMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    randomMode = 1;
                    Log.i("tb_randomMode", "----" + randomMode);
                } else {
                    randomMode = 0;
                }

            }
        });

        tb_circleMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    circleMode = 1;
                } else {
                    circleMode = 0;
                }
            }
        });

        iv_about.setOnClickListener(this);
        iv_connect.setOnClickListener(this);
        btn_menu.setOnClickListener(this);
        mPlayImage = (ImageView) findViewById(R.id.music_play);
        mPlayImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Until a track in the list being played has been chosen, this button starts
                // playback. After that it toggles pause and resume.
                if ((musicListFlag == 0 ? mMusicIndex : mFavoMusicIndex) == -1) {
                    play();
                } else {
                    pause();
                }
            }
        });

        // Forward runs the same step as track completion, so the modes decide the next track.
        findViewById(R.id.music_foward).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        skip();
                    }
                });

        // Rewind steps back according to the current modes.
        findViewById(R.id.music_rewind).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        previous();
                    }
                });

        // Loaded again here because loadAllMusicList assigns sp only when at least one track
        // passes its filters, and the favorite listeners need it either way.
        sp = this.getSharedPreferences("favo", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds favoMusicList in place from the isFavo flags set by loadAllMusicList, keeping the
     * order of allMusicList, so the same MusicInfo objects appear in both lists.
     */
    private void initFavoMusicList() {
        if (favoMusicList == null) {
            favoMusicList = new ArrayList<MusicInfo>();
        } else {
            favoMusicList.clear();
        }
        // With no tracks the favorites stay empty, but the list object still exists for its
        // adapter.
        if (allMusicList == null || allMusicList.size() == 0) {
            return;
        }
        for (MusicInfo music : allMusicList) {
            if (music.getIsFavo()) {
                favoMusicList.add(music);
            }
        }
    }

    // 加载所有音乐文件
    private void loadAllMusicList() {
        // Clearing instead of reassigning keeps the object that allMusicListAdapter wraps.
        if (allMusicList == null) {
            allMusicList = new ArrayList<MusicInfo>();
        } else {
            allMusicList.clear();
        }
        // 查询外部存储中的音频
        Cursor musicListCursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                        "_id", "_display_name", "title", "duration", "artist",
                        "album", "year", "mime_type", "_size", "_data" }, null,
                null, null);
        // The query has no selection or sort order, so the provider's default order decides list
        // positions; of the ten projected columns, only id, title, artist, album, duration, size
        // and data are read. A null cursor means the query could not run; the toast is then the
        // only result and the list stays empty.
        if (musicListCursor == null) {
            Toast.makeText(this, R.string.no_music, Toast.LENGTH_SHORT).show();
        } else {
            while (musicListCursor.moveToNext()) {
                long size = musicListCursor.getLong(musicListCursor
                        .getColumnIndex("_size"));

                String path = musicListCursor.getString(musicListCursor
                        .getColumnIndex("_data"));
                // Rows without a file path, or whose file no longer exists on storage, are skipped
                // before the size check.
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }
                } else {
                    continue;
                }

                // Integer division drops the remainder twice, so only files of at least 2 MiB
                // pass: 1,900,000 bytes gives 1 and is dropped, 2,097,152 bytes gives 2 and is
                // kept.
                if (((size / 1024) / 1024) > 1) { // 只保留至少2MB的文件
                    MusicInfo musicInfo = new MusicInfo();
                    musicInfo.setId(musicListCursor.getLong(musicListCursor
                            .getColumnIndex("_id")));
                    musicInfo.setSinger(musicListCursor.getString(musicListCursor
                            .getColumnIndex("artist"))); // 艺术家

                    musicInfo.setName(musicListCursor.getString(musicListCursor
                            .getColumnIndex("title"))); // 标题
                    musicInfo.setAlbum(musicListCursor.getString(musicListCursor
                            .getColumnIndex("album"))); // 专辑
                    // Duration is in milliseconds; it later becomes the seek bar maximum and the
                    // total time text.
                    musicInfo.setDuration(musicListCursor.getInt(musicListCursor
                            .getColumnIndex("duration"))); // 时间
                    musicInfo.setSize(size);
                    musicInfo.setPath(path);

                    // A track counts as a favorite when its id, as a string, is a key in the
                    // "favo" file, whatever value is stored under it.
                    sp = this.getSharedPreferences("favo", Context.MODE_PRIVATE);
                    if (sp.contains(String.valueOf(musicInfo.getId()))) {
                        musicInfo.setIsFavo(true);
                    } else {
                        musicInfo.setIsFavo(false);
                    }

                    allMusicList.add(musicInfo);
                }
            }
            // The cursor is closed only on this branch, after all rows have been read.
            musicListCursor.close();
        }
    }


    /**
     * 用户单击按钮后的逻辑处理
     */
    @Override
    public void onClick(View v) {
        // The settings and connection popups are built once and shown again on later clicks, while
        // the playlist popup is rebuilt on each click after the music lists are reloaded.
        switch (v.getId()) {
        case R.id.iv_about:
            if (settingPopupWindow == null) {
                settingPopupWindow = new SettingPopupWindow(this, null);
            }
            settingPopupWindow.showAtLocation((View) findViewById(R.id.main),
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            break;
        case R.id.iv_connect:
            if (connectionPopupWindow == null) {
                connectionPopupWindow = new ConnectionPopupWindow(this, null);
            }
            connectionPopupWindow.showAtLocation((View) findViewById(R.id.main),
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            // The device list adapter is handed to the popup after it is shown, on every click.
            connectionPopupWindow.setDeviceListAdapter(deviceListAdapter);
            break;
        case R.id.btn_menu:
            // Reloading picks up new files and any favorite changes made through the toggles,
            // since those only write preferences.
            loadMusicData();
            // 播放列表弹出窗口
            musicListPopupWindow = new MusicListPopupWindow(this, itemsOnClick);
            musicListPopupWindow.showAtLocation((View) findViewById(R.id.main),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            musicListPopupWindow.setAllMusicListAdapter(allMusicListAdapter);
            musicListPopupWindow.setFavoMusicListAdapter(favoMusicListAdapter);
            break;
        default:
            break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("onActivityResult", "Main");
        // A cancelled enable request shows an error and returns before the super call; an accepted
        // one falls through to super.
        if (requestCode == ENABLE_BT_REQUEST_ID) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.no_buletooth_error,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else if (requestCode == MainActivity.COLOR_CHANGE) {
            // Reads the color index saved in the "sendColor" file, 0 if absent; settingPopupWindow
            // is created only by the settings click, so it must exist before this result arrives.
            Log.i("onActivityResult", "COLOR_CHANGE");
            spColor = getSharedPreferences("sendColor", Context.MODE_PRIVATE);
            int color = spColor.getInt("color", 0);
            settingPopupWindow.setTextColor(color);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Linear search by address, ignoring case; null when no scanned device matches, which leaves
     * mBleConnected null in the services-discovered branch.
     */
    public BleDevice getCachedDevice(String address) {
        BleDevice d = null;
        if (mDevices.size() > 0) {
            for (BleDevice device : mDevices) {
                if (device.getAddress().equalsIgnoreCase(address)) {
                    d = device;
                    break;
                }
            }
        }
        return d;
    }

    /**
     * Builds the progress dialog once per scan session; cancelling it stops the LE scan through
     * the service. The isShowing check keeps repeated scanning broadcasts from showing it twice.
     */
    public void scanDevice() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getResources().getString(
                    R.string.discover_device));
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mBleService != null) {
                        mBleService.scanLeDevice(false);
                    }
                }
            });
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void stopScanningDevice() {
        // Clearing the field after dismissal makes scanDevice build a new dialog next time.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Finds the first device with the address, ignoring case, and records the new status on it.
     */
    public void changeDeviceStatus(String address, int status) {
        BleDevice dd = null;
        for (BleDevice d : mDevices) {
            if (d.getAddress().equalsIgnoreCase(address)) {
                dd = d;
                break;
            }
        }
        // Connected shows the connected title and anything else the disconnected one. An address
        // that is not in the list changes nothing, not even the title.
        if (dd != null) {
            dd.setStatus(status);
            if (status == BleDevice.DEVICE_STATUS_CONNECTED) {
                tv_state.setText(R.string.connected_text);
            } else {
                tv_state.setText(R.string.disconnected_text);
            }
            // notifyDataSetInvalidated makes the device list redraw with the new status.
            deviceListAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Ignores reports with an empty address or name. Since only the address is compared, a later
     * report with a new name for a known address adds nothing and keeps the old name.
     */
    private void addDeviceToList(String address, String name) {
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(name)) {// 地址和名字都不为空
            boolean isExist = false; // 判断发现的蓝牙设备存不存在
            if (mDevices != null && mDevices.size() > 0) {
                for (BleDevice d : mDevices) {
                    if (d.getAddress().equalsIgnoreCase(address)) {// 只要地址符合即存在
                        isExist = true;
                        break;
                    }
                }
            }

            if (!isExist) {// 蓝牙设备不存在时，添加到list
                mDevices.add(new BleDevice(address, name));
                deviceListAdapter.notifyDataSetChanged();// 更新视图
            }
        }
    }

    /**
     * Stores a connected device in the database through MyDataController once per address; an
     * empty address or name skips storage.
     */
    private void addDeviceToDb(String address, String name) {
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(name)) {
            if (!MyDataController.isBleDeviceExist(address)) {
                MyDataController.addBleDevice(address, name);
            }
        }
    }

    /**
     * 为了退出应用做的拦截，两次点击返回键才能退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press sets isExit and shows a toast, and the second one finishes. isExit
        // is never set back to false in this class, so once set, any later back press exits. The
        // back key returns false; other keys go to the base class.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isExit) {
                finish();
            } else {
                isExit = true;
                Toast.makeText(getApplicationContext(), R.string.exit_text,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        Log.i("onDestroy", "enter");
        super.onDestroy();

        // Runs while the binding is still held. With BIND_AUTO_CREATE the service may be destroyed
        // once its last binding goes. The service may not be bound yet when the activity finishes
        // early.
        if (mBleService != null) {
            mBleService.closeAll();
        }
        // Unbinding releases this activity's hold on the service.
        unbindService(mServiceConnection);
        if (mBleReceiver != null) {
            unregisterReceiver(mBleReceiver);
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneCallListener,
                PhoneStateListener.LISTEN_NONE);

        // The progress runnable posts itself again every second, so it has to be removed or it
        // would keep reading the player after release.
        if (mHandler != null && mUpdatePlayProgressRunnable != null) {
            mHandler.removeCallbacks(mUpdatePlayProgressRunnable);
        }

        // Drops pending reconnect messages so that none fire after the activity is gone.
        if (reconnectHandler != null) {
            reconnectHandler.removeCallbacksAndMessages(null);
        }

        // The player is stopped only if playing but always released, and the field is cleared so
        // nothing else uses the released player.
        if (mMusicPlayer != null) {
            if (mMusicPlayer.isPlaying()) {
                mMusicPlayer.stop();
            }
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    /**
     * Starts the track at the current index of the active list. It builds the player, takes audio
     * focus, shows the name, total time and favorite state, starts playback, switches the button
     * to the pause image and starts the once-per-second progress updates. Completion calls skip,
     * so the modes decide what plays next.
     */
    private void playMusic() {
        prepareForPlaying();
        requestAudioFocus();
        showMusicInfo();
        mMusicPlayer.start();
        mPlayImage.setImageDrawable(getResources().getDrawable(
                R.drawable.pasue_music));
        mHandler.post(mUpdatePlayProgressRunnable);
        mMusicPlayer
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        skip();
                    }
                });

        // Returning false from the error listener lets MediaPlayer also call the completion
        // listener, which moves on through skip.
        mMusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
    }

    /**
     * Uses the listener built in initAudioFocusListener; the result of the request is not checked,
     * so playback starts either way.
     */
    private void requestAudioFocus() {
        if (Build.VERSION.SDK_INT > 7) {
            Log.i("requestAudioFocus", "------");
            if (mAudioMgr == null) {
                mAudioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
            }
            if (mAudioMgr != null) {
                mAudioMgr.requestAudioFocus(mAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    }

    /**
     * Reads the current track of the active list, so that list's index must be in range; the seek
     * bar max becomes the duration in ms and progress goes back to 0.
     */
    private void showMusicInfo() {
        MusicInfo music;
        if (musicListFlag == 0) {
            music = allMusicList.get(mMusicIndex);
        } else {
            music = favoMusicList.get(mFavoMusicIndex);
        }
        tv_musicName.setText(music.getName());
        tv_totalTime.setText(convertTimeToString(music.getDuration()));
        mPlaySeekbar.setMax(music.getDuration());
        mPlaySeekbar.setProgress(0);
        // setChecked here also fires the favorite toggle listener set up in onCreate.
        love.setChecked(music.getIsFavo());
    }

    /**
     * Formats milliseconds as minutes and seconds and drops whole hours: 215000 ms is 215 s,
     * giving " 03:35 "; 3725000 ms is 62 minutes 5 seconds, shown as " 02:05 " after the modulo.
     */
    private String convertTimeToString(int time) {
        int totalS = time / 1000;
        int minute = totalS / 60;
        int second = totalS % 60;
        minute %= 60;
        return String.format(" %02d:%02d ", minute, second);
    }

    /**
     * Releases the player only while it is playing; a paused player stays in place.
     */
    public void stop() {
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            mMusicPlayer.stop();
            mMusicPlayer.reset();
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    /**
     * Starts playback when no track of the active list has been chosen: an empty list does
     * nothing, otherwise index 0 is taken, or a random index in random mode, and that track is
     * built and started.
     */
    public void play() {
        if (musicListFlag == 0) {
            if (allMusicList == null || allMusicList.size() == 0) {
                return;
            }
            if (mMusicIndex == -1) {
                mMusicIndex = 0;
            }

            if (randomMode == 1) {
                doRandomNext();
            }
        } else {
            if (favoMusicList == null || favoMusicList.size() == 0) {
                return;
            }
            if (mFavoMusicIndex == -1) {
                mFavoMusicIndex = 0;
            }

            if (randomMode == 1) {
                doRandomNext();
            }
        }

        prepareForPlaying();
        playMusic();
    }

    /**
     * 随机播放下一首歌曲
     */
    private void doRandomNext() {
        // Draws a random index for the active list and draws again while it is in that list's
        // history; once the history is as long as the list, any index is accepted and the history
        // is emptied before it is added. Example with 3 tracks and history [2, 0]: draws repeat
        // until 1 comes up, giving [2, 0, 1]; the next call accepts any draw and starts a new
        // history with it.
        if (musicListFlag == 0) {
            int temp = -1;
            boolean isEqual = false;
            do {
                isEqual = false;
                // Math.random is below 1, so the index falls in 0 to size - 1; play, skip and
                // previous return early on an empty list before calling this.
                temp = (int) (Math.random() * allMusicList.size());
                Log.i("temp:", "----" + temp);
                // The repeat check is skipped when the history is empty or already full, so in
                // those cases the loop ends after the first draw.
                if (randomList.size() > 0 && randomList.size() < allMusicList.size()) {
                    for (Integer random : randomList) {
                        if (random == temp) {
                            isEqual = true;
                        }
                    }
                }
            } while (isEqual); // 如果标志为true,就继续去找随机数
            // A full history starts a new round, and the index just drawn becomes its first entry.
            if (randomList.size() == allMusicList.size()) {
                randomList.clear();
            }

            randomList.add(temp);
            mMusicIndex = temp;
        } else {
            // Same scheme on the favorites list, with its own history.
            int temp = -1;
            boolean isEqual = false;
            do {
                isEqual = false;
                temp = (int) (Math.random() * favoMusicList.size());
                Log.i("temp:", "----" + temp);
                if (favoRandomList.size() > 0 && favoRandomList.size() < favoMusicList.size()) {
                    for (Integer random : favoRandomList) {
                        if (random == temp) {
                            isEqual = true;
                        }
                    }
                }
            } while (isEqual); // 如果标志为true,就继续去找随机数
            if (favoRandomList.size() == favoMusicList.size()) {
                favoRandomList.clear();
            }

            favoRandomList.add(temp);
            mFavoMusicIndex = temp;
        }
    }

    private void doRandomPrev() {

    }

    /**
     * Moves to the next track of the active list and plays it. Sequential mode steps forward and
     * wraps from the last track to index 0, repeat mode keeps the index, and random mode without
     * repeat draws through doRandomNext; with both modes on, repeat wins.
     */
    public void skip() {
        if (musicListFlag == 0) {
            if (allMusicList == null || allMusicList.size() == 0) {
                return;
            }

            if (randomMode == 0 && circleMode == 0) {
                // Example with 4 tracks: index 3 wraps to 0, and index -1, with nothing played
                // yet, becomes 0.
                if (mMusicIndex == allMusicList.size() - 1) {
                    mMusicIndex = 0;
                } else {
                    mMusicIndex++;
                }
            }

            // With circleMode on, the index is left as it is and the same track restarts; with
            // none played yet, the first track starts.
            if (circleMode == 1) {
                mMusicIndex = Math.max(mMusicIndex, 0);
            }

            if (randomMode == 1 && circleMode == 0) {
                Log.i("skip", "随机");
                doRandomNext();
            }
        } else {
            if (favoMusicList == null || favoMusicList.size() == 0) {
                return;
            }

            // The favorites branch mirrors the full-list branch, using mFavoMusicIndex and
            // favoMusicList.
            if (randomMode == 0 && circleMode == 0) {
                if (mFavoMusicIndex == favoMusicList.size() - 1) {
                    mFavoMusicIndex = 0;
                } else {
                    mFavoMusicIndex++;
                }
            }

            if (circleMode == 1) {
                mFavoMusicIndex = Math.max(mFavoMusicIndex, 0);
            }

            if (randomMode == 1 && circleMode == 0) {
                doRandomNext();
            }
        }
        prepareForPlaying();
        playMusic();
    }

    private void prepareForPlaying() {
        // Any previous player is stopped, reset and released before a new one is created. The
        // new one is for the current index of the active list, so that index must be valid for
        // that list.
        if (mMusicPlayer != null) {
            mMusicPlayer.stop();
            mMusicPlayer.reset(); // 重置音频文件为未初始化状态
            mMusicPlayer.release();
            mMusicPlayer = null;
        }

        // MediaPlayer.create prepares the player synchronously from the file path parsed as a Uri,
        // and returns null if it cannot.
        if (musicListFlag == 0) {
            // 播放音乐播放器的地址
            mMusicPlayer = MediaPlayer.create(MainActivity.this,
                    Uri.parse(allMusicList.get(mMusicIndex).getPath()));
        } else {
            // 播放音乐播放器的地址
            mMusicPlayer = MediaPlayer.create(MainActivity.this,
                    Uri.parse(favoMusicList.get(mFavoMusicIndex).getPath()));
        }

    }

    /**
     * Same structure as skip, but sequential mode steps backwards; repeat keeps the index and
     * turns -1 into 0.
     */
    public void previous() {
        if (musicListFlag == 0) {
            if (allMusicList == null || allMusicList.size() == 0) {
                return;
            }

            // Sequential mode wraps backwards from the first track, or from none, to the last.
            // Random mode draws a fresh index rather than stepping back through the history.
            if (randomMode == 0 && circleMode == 0) {
                // Example with 4 tracks: index 0 or -1 goes to 3, and index 2 goes to 1.
                if (mMusicIndex <= 0) {
                    mMusicIndex = allMusicList.size() - 1;
                } else {
                    mMusicIndex--;
                }
            }

            if (circleMode == 1) {
                mMusicIndex = Math.max(mMusicIndex, 0);
            }

            if (randomMode == 1 && circleMode == 0) {
                doRandomNext();
            }
        } else {
            if (favoMusicList == null || favoMusicList.size() == 0) {
                return;
            }

            if (randomMode == 0 && circleMode == 0) {
                if (mFavoMusicIndex <= 0) {
                    mFavoMusicIndex = favoMusicList.size() - 1;
                } else {
                    mFavoMusicIndex--;
                }
            }

            if (circleMode == 1) {
                mFavoMusicIndex = Math.max(mFavoMusicIndex, 0);
            }

            if (randomMode == 1 && circleMode == 0) {
                doRandomNext();
            }
        }

        prepareForPlaying();
        playMusic();
    }

    /**
     * Toggles an existing player between paused and playing and swaps the button image to match;
     * audio focus is requested again before resuming. With no player nothing happens.
     */
    public void pause() {
        if (mMusicPlayer != null) {
            if (mMusicPlayer.isPlaying()) {
                mMusicPlayer.pause();
                mPlayImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.play_music));
            } else {
                requestAudioFocus();
                mMusicPlayer.start();
                mPlayImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.pasue_music));
            }
        }
    }

    /**
     * progress is the seek bar value in milliseconds and goes straight to seekTo; a paused player
     * stays paused after seeking.
     */
    private void changePlayProgress(int progress) {
        if (mMusicPlayer != null) {
            mMusicPlayer.seekTo(progress);
            if (mMusicPlayer.isPlaying()) {
                mMusicPlayer.start();
            }
        }
    }

    /**
     * Created during construction, so it uses the main thread's looper; it runs the progress
     * updater.
     */
    private Handler mHandler = new Handler();
    /**
     * Copies the player position in ms into the seek bar and the current-time text, then posts
     * itself again 1000 ms later until onDestroy removes it; it reads mMusicPlayer directly, so a
     * player must be set while it runs.
     */
    private Runnable mUpdatePlayProgressRunnable = new Runnable() {
        public void run() {
            mPlaySeekbar.setProgress(mMusicPlayer.getCurrentPosition());
            tv_currentTime.setText(convertTimeToString(mMusicPlayer
                    .getCurrentPosition()));
            mHandler.postDelayed(mUpdatePlayProgressRunnable, 1000);
        }
    };

    // 如果是异常断开会回到此处设置重连
    private Handler reconnectHandler = new Handler() {

        // Handles the reconnect message: the address travels in obj, and a connect is tried only
        // while no device is connected and the last disconnect was not asked for by the user.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_WHAT_TIMER_FOR_RECONNECT) {
                String address = (String) msg.obj;
                if (mBleConnected == null && !justDisconnected) {
                    justConnect(address);
                }

                Message msg2 = new Message();
                msg2.obj = address;
                msg2.what = HANDLER_WHAT_TIMER_FOR_RECONNECT;
                mHandler.sendMessageDelayed(msg2, 5000);
            }
        }
    };

    /**
     * Row adapter for one music list; MainActivity builds one over allMusicList and one over
     * favoMusicList. Each row highlights the current track and carries its own favorite toggle.
     */
    public class MusicListAdapter extends BaseAdapter {

        private List<MusicInfo> mMusicList;

        /**
         * Keeps the list reference it is given, so changes made to that list in place show after
         * the next notify.
         */
        public MusicListAdapter(List<MusicInfo> musicList) {
            mMusicList = musicList;
        }

        @Override
        public int getCount() {
            return mMusicList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMusicList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, not the MediaStore id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            View musicView = LayoutInflater.from(MainActivity.this).inflate(
                    R.layout.music_list_item, null);

            // 获取音乐
            final MusicInfo music = mMusicList.get(position);

            // 设置音乐名称
            TextView musicNameItem = (TextView) musicView
                    .findViewById(R.id.music_list_item_name);
            musicNameItem.setText(music.getName());

            final ToggleButton favoToggleButton = (ToggleButton) musicView
                    .findViewById(R.id.favorite);

            // 把点中的音乐列表字体变成黄色，toggleButton变成红心
            if (musicListFlag == 0) {
                if (position == mMusicIndex) {
                    musicNameItem.setTextColor(getResources().getColor(
                            R.color.yellow));
                }
                favoToggleButton.setChecked(allMusicList.get(position)
                        .getIsFavo());
            } else {
                if (position == mFavoMusicIndex) {
                    musicNameItem.setTextColor(getResources().getColor(
                            R.color.yellow));
                }
                favoToggleButton.setChecked(true);
            }

            // 实现MusicInfo的收藏功能和取消收藏功能
            favoToggleButton
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        // The listener is attached after the initial setChecked, so filling in a
                        // row writes nothing; only a tap writes or removes the "favo" key for this
                        // track's id. The MusicInfo flag is left as it is.
                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean(String.valueOf(music.getId()),
                                        true);
                                editor.commit();
                            } else {
                                if (sp.contains(String.valueOf(music.getId()))) {
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.remove(String
                                            .valueOf(music.getId()));
                                    editor.commit();
                                }
                            }

                        }
                    });

            return musicView;
        }

    }

    /**
     * On success the service is initialized and an LE scan starts right away, while a failed
     * initialization finishes the activity. A binder of any other type is ignored, leaving
     * mBleService null.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("ServiceConnection", "enter");
            // 取得服务的引用
            if (service instanceof BleService.BleServiceBinder) {
                mBleService = ((BleService.BleServiceBinder) service)
                        .getService();
                if (!mBleService.initialize()) {
                    Log.d(TAG, "BleService initialize failed  ...");
                    finish();
                } else {
                    Log.d(TAG, "BleService initialize ...111");
                    mBleService.scanLeDevice(true);
                }
            }

        }

        // Called when the connection to the service is lost; mBleService becomes null, and the
        // color, FM, connect and disconnect calls then have no service to use.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i("ServiceConnection", "enter1");
            if (mBleService != null) {
                mBleService = null;
            }
        }

    };

    /**
     * Handles taps in either playlist, with musicListFlag telling which list the position belongs
     * to. Tapping the current track toggles pause; any other row becomes current, the adapter
     * redraws to move the highlight, and that track starts from the beginning.
     */
    private AdapterView.OnItemClickListener itemsOnClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Log.i("OnItemClickListener", "enter");
            if (musicListFlag == 0) {
                if (position == mMusicIndex) {
                    pause();
                } else {
                    mMusicIndex = position;
                    allMusicListAdapter.notifyDataSetInvalidated();
                    prepareForPlaying();
                    playMusic();
                }
            } else {
                if (position == mFavoMusicIndex) {
                    pause();
                } else {
                    mFavoMusicIndex = position;
                    favoMusicListAdapter.notifyDataSetInvalidated();
                    prepareForPlaying();
                    playMusic();
                }
            }
        }
    };

    /**
     * Pauses music while the phone rings or a call is active, and resumes it when the line goes
     * idle, but only if this listener did the pausing.
     */
    public class MyPhoneCallListener extends PhoneStateListener {

        /**
         * True while playback is paused because of a call; it is set on ringing or off-hook and
         * cleared on idle after resuming. Ringing and then off-hook keep it true, because the
         * second pause is skipped when nothing is playing.
         */
        boolean flag;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // 空闲状态：如果之前因来电暂停了播放，恢复播放
                if (flag) {
                    mMusicPlayer.start();
                    mPlayImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.pasue_music));
                    flag = false;
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // 通话状态，如果音乐播放器不为空，并且正在播放，需要停止播放
                if (mMusicPlayer != null) {
                    if (mMusicPlayer.isPlaying()) {
                        mMusicPlayer.pause();
                        mPlayImage.setImageDrawable(getResources().getDrawable(
                                R.drawable.play_music));
                        flag = true;
                    }
                }
                break;
            // Ringing falls through into default, which only breaks.
            case TelephonyManager.CALL_STATE_RINGING:// 响铃状态
                if (mMusicPlayer != null) {
                    if (mMusicPlayer.isPlaying()) {
                        mMusicPlayer.pause();
                        mPlayImage.setImageDrawable(getResources().getDrawable(
                                R.drawable.play_music));
                        flag = true;
                    }
                }
            default:
                break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }

    }

    /**
     * Turns service broadcasts into device list, connection and command state. Connected stores
     * the device in the database and cancels pending reconnects. Disconnected marks the device,
     * clears mBleConnected and, for a loss the user did not ask for, queues a reconnect. Found
     * adds to the list, scanning and stop-scan show and hide the progress dialog, and
     * services-discovered marks the device connected and caches it as mBleConnected.
     */
    class BleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are compared ignoring case; a null or empty action is ignored.
            if (!TextUtils.isEmpty(action)) {
                String address = intent.getStringExtra("ble_address");
                if (action.equalsIgnoreCase("com.sylatia.ble.action.device_connected")) {
                    addDeviceToDb(address,
                            intent.getStringExtra("ble_name"));
                    reconnectHandler.removeCallbacksAndMessages(null);// 因为连接上了，要把重连的廖消息清除掉
                } else if (action
                        .equalsIgnoreCase("com.sylatia.ble.action.device_disconnected")) {// 连接断开之后
                    // The status change and clearing mBleConnected happen for both kinds of
                    // disconnect; only the reconnect depends on justDisconnected.
                    changeDeviceStatus(address, BleDevice.DEVICE_STATUS_DISCONNECTED);
                    mBleConnected = null;
                    // 不是主动断开，而是异常断开
                    if (!justDisconnected) {
                        Message msg = new Message();
                        msg.what = HANDLER_WHAT_TIMER_FOR_RECONNECT;
                        msg.obj = address;
                        // Earlier pending messages are dropped first, so back-to-back disconnect
                        // broadcasts leave only one queued.
                        reconnectHandler.removeCallbacksAndMessages(null);
                        reconnectHandler.sendMessageDelayed(msg, 5000);
                    }
                } else if (action.equalsIgnoreCase("com.sylatia.ble.action.device_found")) {// 发现新设备之后
                    addDeviceToList(
                            intent.getStringExtra("ble_address"),
                            intent.getStringExtra("ble_name"));
                } else if (action
                        .equalsIgnoreCase("com.sylatia.ble.action.device_scanning")) {
                    scanDevice();
                } else if (action
                        .equalsIgnoreCase("com.sylatia.ble.action.device_stop_scan")) {
                    stopScanningDevice();
                } else if (action
                        .equalsIgnoreCase("com.sylatia.ble.action.device_gatt_services_discovered")) {
                    // A device becomes the connected one only when its services are discovered,
                    // not on the connected broadcast; an address missing from mDevices leaves
                    // mBleConnected null.
                    changeDeviceStatus(address, BleDevice.DEVICE_STATUS_CONNECTED);// 改变状态
                    mBleConnected = getCachedDevice(address);//设置mBleConnected
                } else if (action.equalsIgnoreCase("ACTION_CHANGE_COLOR")){
                    // Color and FM commands need a connected device; otherwise a warning toast is
                    // the only result.
                    if (mBleConnected == null) {
                        Toast.makeText(MainActivity.this, R.string.disconnected_warning, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The color extra is an index, 0 when absent, mapped to three values; an index
                    // other than 0 to 3 sends three zeros. For index 3 the cyan resource's green,
                    // blue and red components go into slots 0, 1 and 2 in that order.
                    int color = intent.getIntExtra("color", 0);
                    int[] colorArray = new int[3];
                    switch (color) {
                    case 0:
                        colorArray[0] = 0;
                        colorArray[1] = 0;
                        colorArray[2] = 255;
                        break;
                    case 1:
                        colorArray[0] = 255;
                        colorArray[1] = 0;
                        colorArray[2] = 0;
                        break;
                    case 2:
                        colorArray[0] = 0;
                        colorArray[1] = 255;
                        colorArray[2] = 0;
                        break;
                    case 3:
                        int cyan = getResources().getColor(R.color.cyan);
                        colorArray[0] = Color.green(cyan);
                        colorArray[1] = Color.blue(cyan);
                        colorArray[2] = Color.red(cyan);
                        break;
                    }

                    // mBleService is called without a null check, so this branch needs the service
                    // bound.
                    mBleService.changeColor(mBleConnected.getAddress(), colorArray);
                }else if (action.equalsIgnoreCase("CONNECT_FM")) {
                    if (mBleConnected == null) {
                        Toast.makeText(MainActivity.this, R.string.disconnected_warning, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The frequency extra is 0 when absent, and a value of 0 sends nothing.
                    double fm = intent.getDoubleExtra("fm", 0);// 链接的fm
                    if (fm == 0) {
                        return;
                    }

                    // The frequency times ten, truncated, is written in hex, padded on the left
                    // with three zeros and cut into three two-character pieces. Example: 88.5
                    // gives 885, hex 375, padded 000375, so dataByte3 is 75, dataByte2 03 and
                    // dataByte1 00.
                    int fm2 = (int)(fm * 10);
                    String hexString = "000" + Integer.toHexString(fm2);
                    Log.i("16进制", "----" + hexString);
                    String dataByte3 = hexString.substring(4);
                    String dataByte2 = hexString.substring(2, 4);
                    String dataByte1 = hexString.substring(0, 2);
                    Log.i("16进制", "----" + dataByte3);
                    Log.i("16进制", "----" + dataByte2);
                    Log.i("16进制", "----" + dataByte1);
                    int iByte3 = Integer.parseInt(dataByte3, 16);
                    int iByte2 = Integer.parseInt(dataByte2, 16);
                    int iByte1 = Integer.parseInt(dataByte1, 16);
                    Log.i("16进制", "----" + iByte3);
                    Log.i("16进制", "----" + iByte2);
                    Log.i("16进制", "----" + iByte1);
                    int[] fmArray = {iByte3, iByte2, iByte1};

                    // The values go to the service in the order built above, dataByte3 first: for
                    // 88.5 that is 0x75, 0x03, 0x00.
                    mBleService.launchFM(mBleConnected.getAddress(), fmArray);
                }

            }
        }
    }

    /**
     * Asks for confirmation before a user-requested disconnect; only the positive button calls
     * justDisconnect, and either button dismisses the dialog.
     */
    public void requestDisconnectDevice(final String address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.hint_text));
        builder.setMessage(getString(R.string.sure_text));
        builder.setPositiveButton(getString(R.string.ok_text),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        justDisconnect(address);// 主动断开连接
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel_text),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * The flag is set after asking the service to disconnect. The receiver also runs on the main
     * thread, so the disconnected broadcast is handled after this method returns, sees the flag
     * set, and queues no reconnect.
     */
    public void justDisconnect(String address) {
        mBleService.disconnect(address);
        justDisconnected = true;// 主动断开连接

    }

    /**
     * Clearing the flag makes a later connection loss count as unexpected, so BleReceiver queues
     * reconnects again; reconnectHandler also calls this for its retries.
     */
    public void justConnect(String address) {
        mBleService.connect(address);
        justDisconnected = false;// 主动连接
    }
}
