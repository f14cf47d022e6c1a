import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ellazo.ui.PortActivityLogin;
import com.ellazo.ui.PortActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import keystore.AndroidKeyStoreStandIn;
import ng.stn.app.enterprise.R;
import pbxstub.PbxServer;

/**
 * The start (mvn -B test -Dtest=AppStart): Robolectric plays Android. It starts the PBX stand-in, opens
 * the launcher, signs in as extension 101 of the stand-in's seed, lets the SIP stand-in register, and
 * writes the screen it lands on to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // passwords are kept encrypted through the device's keystore, here its stand-in
        AndroidKeyStoreStandIn.install();
        PbxServer pbx = PbxServer.start(0);
        System.setProperty("pbx.apiPort", String.valueOf(pbx.getPort()));
        System.setProperty("pbx.trustStore", "target/pbx-stub.p12");
        System.setProperty("pbx.trustStorePassword", "changeit");
        Application app = RuntimeEnvironment.getApplication();
        // the user grants what the permission screen asks for
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);

        Activity login = Robolectric.buildActivity(PortActivityLogin.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_username)).setText("101");
        ((EditText) login.findViewById(R.id.activity_login_pwd)).setText("secret101");
        ((EditText) login.findViewById(R.id.activity_login_domain)).setText("127.0.0.1");
        login.findViewById(R.id.activity_login_login).performClick();

        // the service the login started, then the SIP stand-in's registration events
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(com.ellazo.manager.PortSipService.class, service).create().startCommand(0, 1);
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            next = shadowOf(login).getNextStartedActivity();
        }
        Activity main = Robolectric.buildActivity(PortActivityMain.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Signed in as 101@127.0.0.1, landed on " + main.getClass().getSimpleName()
                + "; screen in target/start.png");
        pbx.stop();
    }
}
