/*
 * Base game activity that hosts a view built by a subclass and forwards lifecycle, input, sensor
 * and activity-result calls to it. A static flag lets only the first live instance become the main
 * one; any later instance finishes in onCreate and skips all forwarding. Lifecycle steps of the
 * main instance are also posted as events on the ServiceLocator event bus. System bars are kept
 * hidden by a runnable that is re-run on focus gain, on bar reappearance and after dialog
 * dismissal. Push data found in launch intents is copied into static ZPushes fields, and
 * destroying the main instance ends the process.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.fragment.app.FragmentActivity;

import services.StartupEvent;

import lifecycle.CreateEvent;
import lifecycle.NewIntentEvent;
import lifecycle.PermissionsResultEvent;
import lifecycle.StartEvent;
import lifecycle.StopEvent;

import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.util.Map;
import java.util.TreeMap;

import com.zf3.core.ZLog;

public abstract class ZActivity extends FragmentActivity implements SensorEventListener {
    private static final String TAG = "ZActivity";

    /**
     * Assigned only in onCreate of the main instance, so it stays null in an instance that
     * finished early.
     */
    public ZView view;
    // Set while a main activity instance is alive; a second instance finishes itself
    protected static boolean main = false;
    /**
     * True only for the instance that set the static main flag; it gates lifecycle forwarding and
     * the reset of that flag in onDestroy.
     */
    protected boolean isMainActivity = false;
    /**
     * Pairs a back key-down with its key-up on API levels below 36, where back is handled through
     * key events.
     */
    private boolean isBackButtonPressed = false;
    /**
     * Built by setupImmersiveMode and null before then, hence the null checks at each call site.
     */
    private Runnable immersiveRunnable = null;

    /**
     * Registered as the back callback on API 36 and above, where it replaces the key-event path.
     */
    private void handleBackPress() {
        view.onBackPressed();
    }

    /**
     * Used only on API R and above. Below API 35 the window also stops fitting system windows so
     * content can draw behind the bars. Transient-by-swipe behaviour lets a swipe show the bars
     * briefly without leaving immersive mode.
     */
    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        final WindowInsetsController insetsController = getWindow().getInsetsController();
        if (insetsController != null) {
            insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            insetsController.hide(WindowInsets.Type.systemBars());
        }
    }

    /**
     * A different stored intent that is still flagged hasUnhandledPush takes precedence over the
     * passed intent; otherwise the passed intent counts only if it carries isPush. For example,
     * onCreate passes getIntent() itself, so the two are the same object and only isPush decides.
     */
    private void handlePushIntent(Intent intent) {
        Intent storedIntent = getIntent();

        if (storedIntent != intent &&
                storedIntent.getBooleanExtra("hasUnhandledPush", false)) {
            intent = storedIntent;
        } else {
            if (!intent.getBooleanExtra("isPush", false)) {
                // This must not be push
                intent = null;
            }
        }

        if (intent != null) {
            // Absent extras default to the None type ordinal and a request code of -1.
            ZPushes.pushType = intent.getIntExtra("pushType", ZPushes.PushType.None.ordinal());
            ZPushes.pushId = intent.getIntExtra("requestCode", -1);
            ZPushes.pushTitle = intent.getStringExtra("title");
            ZPushes.pushMessage = intent.getStringExtra("message");

            // Clearing the flag keeps a later onNewIntent from reporting this push again.
            intent.putExtra("hasUnhandledPush", false);
        } else {
            // With no push, every field is reset so stale data from an earlier push is not left
            // behind.
            ZPushes.pushType = ZPushes.PushType.None.ordinal();
            ZPushes.pushId = -1;
            ZPushes.pushTitle = "";
            ZPushes.pushMessage = "";
        }
    }

    /**
     * On API R and above the runnable is only stored here and first run in onCreate after
     * setContentView. Below R it is applied at once.
     */
    private void setupImmersiveMode() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.R) {
            immersiveRunnable = this::hideSystemBars;
        } else {
            // Computed once from the current visibility plus the immersive-sticky flags, and
            // reused unchanged each time the runnable runs.
            final int flags = getWindow().getDecorView().getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            immersiveRunnable = new Runnable() {
                @Override
                public void run() {
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            };

            immersiveRunnable.run();
        }

        // Cutout mode is ALWAYS from R on and SHORT_EDGES on P and Q; below P it is left
        // unchanged.
        if (sdk >= Build.VERSION_CODES.R) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else if (sdk >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // A final local copy lets the listeners below capture the runnable.
        final Runnable immersiveCallback = immersiveRunnable;
        if (sdk >= Build.VERSION_CODES.R){
            getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
                // The bars are hidden again whenever they become visible.
                if (insets.isVisible(WindowInsets.Type.systemBars()) && immersiveCallback != null) {
                    immersiveCallback.run();
                }
                // Insets are returned unchanged, so normal dispatch continues.
                return insets;
            });
        } else {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A visibility value of 0 means none of the hiding flags are set, so the bars
                    // are showing and the flags are reapplied.
                    if (visibility == 0 && immersiveCallback != null) {
                        immersiveCallback.run();
                    }
                }
            });
        }
    }

    /**
     * With the developer option that destroys activities on leave turned on, leaving the game
     * destroys this activity, and onDestroy of the main instance ends the process. This method
     * warns about that in the user's language.
     */
    private void showFinishActivitiesWarning() {
        Map<String, String> titles = new TreeMap<>();

        titles.put("en", "Warning");
        titles.put("ru", "Внимание");
        titles.put("fr", "Attention ");
        titles.put("de", "Warnung");
        titles.put("ko", "경고");
        titles.put("zh", "警告");
        titles.put("ja", "警告");
        titles.put("es", "¡Advertencia!");
        titles.put("it", "Attenzione");
        titles.put("nl", "Let op");
        titles.put("br", "Aviso");
        titles.put("tr", "Uyarı");
        titles.put("he", "אזהרה");
        titles.put("ar", "تحذير");

        Map<String, String> messages = new TreeMap<>();

        messages.put("en", "Please disable the \"Do not keep activities\" option in the device settings (Settings -> Developer options -> Do not keep activities).");
        messages.put("ru", "В настройках устройства выключите параметр «Не сохранять операции» (Настройки -> Параметры разработчика -> Не сохранять операции).");
        messages.put("fr", "Désactivez l'option \"Ne pas garder les activités\" dans les paramètres de l'appareil (Paramètres -> Options pour les développeurs -> Ne pas conserver activités).");
        messages.put("de", "Bitte deaktivieren Sie die \"Aktivitäten nicht beibehalten\"-Option in den Einstellungen des Geräts (Einstellungen -> Entwickleroptionen -> Aktionen nicht speichern).");
        messages.put("ko", "장치 설정에서 “액티비티 유지 안함” 옵션을 비활성화시키세요 (설정 -> 개발자 옵션 -> 액티비티 유지 안함)");
        messages.put("zh", "请在设备设置里取消“不要保存活动”选项 （设置－＞开发商选项－＞不要保存活动）。");
        messages.put("ja", "端末の設定の「アクティビティを保持しない」オプションを無効にしてください (「設定」→「開発者向けオプション」→「アクティビティを保持しない」)。");
        messages.put("es", "Deshabilita la opción \"No mantener actividades\" en los ajustes del dispositivo (Ajustes -> Opciones del desarrollo -> Destruir actividades).");
        messages.put("it", "Disattiva l'opzione \"Non conservare le attività\" nelle impostazioni del dispositivo (Impostazioni -> Opzioni sviluppatore -> Non conservare attività).");
        messages.put("nl", "Schakel de optie 'Activiteiten niet opslaan' uit in de apparaatinstellingen (Instellingen -> Opties voor ontwikkelaars -> Activiteiten niet opslaan).");
        messages.put("br", "Desative a opção \"Não manter atividades\" nas configurações do dispositivo (Configurações -> Opções do desenvolvedor -> Não manter atividades).");
        messages.put("tr", "Cihaz ayarlarında (Ayarlar -> Geliştirici seçenekleri -> Etkinlikleri saklama) \"Etkinlikleri saklama\" seçeneğini lütfen devre dışı bırakın.");
        messages.put("he", "בטל את האפשרות \"אל תשמור פעילויות\" בהגדרות המכשיר (הגדרות > אפשרויות מפתח > אל תשמור פעילויות).");
        messages.put("ar", "الرجاء تعطيل الخيار \"عدم الاحتفاظ بالأنشطة\" في إعدادات الجهاز (الإعدادات -> خيارات المطور -> عدم الاحتفاظ بالأنشطة).");

        String lang = ZSystemInfo.getLocaleStatic();
        // Only titles is checked because messages has the same keys, so both lookups return a
        // value. Any unknown language falls back to English.
        if (!titles.containsKey(lang)) {
            lang = "en";
        }

        // If the setting is absent, it defaults to 0, and no dialog is shown.
        final boolean alwaysFinishActivities = Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
        if (alwaysFinishActivities) {
            new AlertDialog.Builder(this)
                    .setTitle(titles.get(lang))
                    .setMessage(messages.get(lang))
                    .setNeutralButton("Ok", null)
                    .show();
        }
    }

    private IntentInterpreter intentInterpreter;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // The playback-finished call is queued with queueEvent so it runs through the view rather
        // than directly in this callback. Every result, video included, is then forwarded to the
        // view and posted on the bus.
        if (requestCode == ZVideoPlayer.PLAY_VIDEO_REQUEST) {
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    ZVideoActivity.nativePlaybackFinished();
                }
            });
        }

        view.onActivityResult(requestCode,resultCode,data);
        ServiceLocator.getInstance().getEventBus().post(new ActivityResultReceived(requestCode,resultCode, data));
    }

    /**
     * Called once from onCreate. onCreate then adds the returned view to the given layout, which
     * becomes the content view.
     */
    protected abstract ZView createView(RelativeLayout layout);

    @SuppressLint({ "InlinedApi", "NewApi" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ZLog.debug(TAG, "blood-activity");

        // Another main instance is alive. This one leaves view null and isMainActivity false, so
        // its callbacks skip the forwarding paths, and its onDestroy neither clears the flag nor
        // exits.
        if (main) {
            ZLog.debug(TAG, "destroing half-blood-activity");
            finish();
            return;
        }

        setupImmersiveMode();
        showFinishActivitiesWarning();

        isMainActivity = true;
        // The static flag is cleared only in onDestroy of this same instance.
        main = true;

        RelativeLayout layout = new RelativeLayout(this);

        view = createView(layout);
        // This must follow createView, because setIntentInterpreter forwards only when view is
        // non-null.
        setUpIntentInterpreter();

        layout.addView(view);

        // Here the stored and passed intents are the same object, so only the isPush extra
        // matters.
        handlePushIntent(getIntent());

        setContentView(layout);

        Window activityWindow = getWindow();
        if (null != activityWindow) {
            activityWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        int sdk = Build.VERSION.SDK_INT;
        // Below R, bars were already hidden inside setupImmersiveMode. Here they are hidden once
        // the content view is set.
        if (sdk >= Build.VERSION_CODES.R) {
            if (immersiveRunnable != null) {
                immersiveRunnable.run();
            }
        }

        // On API 36 and above, back goes through the dispatcher, and onKeyDown/onKeyUp stop
        // intercepting it.
        if (sdk >= 36) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBackPress);
        }

        // The StartupEvent is registered with the locator before CreateEvent is posted on the bus.
        ServiceLocator.getInstance().register(new StartupEvent());
        ServiceLocator.getInstance().getEventBus().post(new CreateEvent());
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared and the view torn down before super.onDestroy. After super, pending
        // view jobs are finished and the process exits with status 0, so it never outlives the
        // main activity.
        if (isMainActivity) {
            main = false;
            ZLog.debug(TAG, "blood-activity destroyed");
            ServiceLocator.getInstance().getEventBus().post(new GameActivityOnDestroyCalled());

            view.onDestroy();
        }

        super.onDestroy();

        if (isMainActivity) {
            view.finishJobs();

            System.runFinalization();
            System.exit(0);
        }
    }

    /**
     * The hiding runnable is reapplied 500 ms later on the decor view's thread.
     */
    public void onDialogDismiss() {
        if (immersiveRunnable != null) {
            getWindow().getDecorView().postDelayed(immersiveRunnable, 500);
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API 36, back key-down is consumed and only recorded; the action fires on key-up.
        // Menu and search keys are always consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (Build.VERSION.SDK_INT < 36) {
                    isBackButtonPressed = true;
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back acts only if its key-down was recorded here, so a lone key-up is passed on
                // to super.
                if (Build.VERSION.SDK_INT < 36 && isBackButtonPressed) {
                    isBackButtonPressed = false;
                    view.onBackPressed();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // The menu action is triggered on key-up only.
                view.onMenuPressed();
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Push handling runs before setIntent, so getIntent() still returns the previous intent.
        // If that one is still flagged hasUnhandledPush, it wins over the new intent.
        super.onNewIntent(intent);
        handlePushIntent(intent);
        view.onNewIntent(intent);
        setIntent(intent);

        ServiceLocator.getInstance().getEventBus().post(new NewIntentEvent());
    }

    @Override
    public void onPause() {
        // The view is paused and the event posted before super.onPause. onResume does the reverse
        // order, after super.
        if (isMainActivity) {
            view.onPause();
            ServiceLocator.getInstance().getEventBus().post(new GameActivityOnPauseCalled());
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ServiceLocator.getInstance().getEventBus().post(new PermissionsResultEvent(requestCode, permissions, grantResults));
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (isMainActivity) {
            view.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // An empty bundle means nothing was saved, so the view is not asked to restore.
        if (state.isEmpty()) {
            return;
        }
        view.restoreState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isMainActivity) {
            view.onResume();
            ServiceLocator.getInstance().getEventBus().post(new GameActivityOnResumeCalled());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // All instance state is written by the view into the outgoing bundle.
        view.saveState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false suppresses the search UI.
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each reading is passed on together with the current display rotation.
        view.onSensorChanged(event, getWindowManager().getDefaultDisplay().getRotation());
    }


    @Override
    public void onStart() {
        super.onStart();
        if (isMainActivity) {
            view.onStart();

            ServiceLocator.getInstance().getEventBus().post(new StartEvent());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isMainActivity) {
            view.onStop();
            ServiceLocator.getInstance().getEventBus().post(new StopEvent());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Bars are hidden again whenever the window regains focus.
        if (hasWindowFocus && immersiveRunnable != null) {
            immersiveRunnable.run();
        }
    }

    public void setIntentInterpreter(IntentInterpreter interpreter) {
        // A call made before createView has assigned view is dropped.
        if (view != null) {
            view.setIntentInterpreter(interpreter);
        }
    }

    /**
     * The default passes null; subclasses override this hook to supply their own interpreter.
     */
    protected void setUpIntentInterpreter() {
        setIntentInterpreter(null);
    }
}
