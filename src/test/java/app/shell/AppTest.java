/*
 * Robolectric tests that start the app shell and exercise several modules once each. They check
 * the launched activity and its view tree, repeated OpenSSL initialisation against the log it
 * writes, lookup of a MicroService by its abstract class, and class loading of an enum and two
 * singletons. The start test also prints every view it walks, so its output shows the screen
 * layout.
 */
package app.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calverex.smart.activator.ui.kit.data.resource.ActivatorIconFontProvider;
import com.calverex.smart.api.service.MicroServiceManager;
import com.calverex.smart.dynamic.resource.DynamicResource;
import com.calverex.smart.plugin.tunidlipcmanager.API;
import com.calverex.smart.plugin.tunirecordingmanager.bean.AudioSourceEnum;
import com.community.face.api.FaceRegistrationCustomService;
import com.cyrifen.smart.openssl.ThingOpensslManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The app start; with -Dtest=AppTest#start it prints what the screen shows. */
    @Test
    public void start() {
        // setup drives the activity through create, start and resume until it is visible, so the
        // content view exists before the test searches it.
        ShellActivity activity = Robolectric.buildActivity(ShellActivity.class).setup().get();
        // Passes only when the activity's base context is an instance of a class nested in
        // DynamicResource.
        assertSame(DynamicResource.class, activity.getBaseContext().getClass().getEnclosingClass());
        View content = activity.findViewById(android.R.id.content);
        print(content, "");
        // Expects content's first child to be a ViewGroup whose own first child is a TextView; any
        // other layout fails here with a ClassCastException.
        TextView label = (TextView) ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(com.hongyan.oemapp.hyqw.R.string.app_name), label.getText().toString());
    }

    /**
     * Walks depth first and prints one line per view, indenting two more spaces per level and
     * adding the quoted text of each TextView.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void opensslInitLogsFailedLoadAndRetries() {
        ThingOpensslManager.init();
        ThingOpensslManager.init();
        // Both init calls must log a failed load of the crypto library, so a failed load is tried
        // again on the next call and not remembered.
        long failures = ShadowLog.getLogsForTag("ThingOpensslManager").stream()
                .filter(log -> log.msg.startsWith("loadLibrary failed") && log.msg.contains("crypto.1.1")).count();
        assertEquals(2, failures);
    }

    @Test
    public void faceRegistrationServiceIsFoundByItsType() {
        // The registry must return an object for the abstract class itself, and that object must
        // report isSupported as true.
        assertTrue(MicroServiceManager.findServiceByInterface(FaceRegistrationCustomService.class).isSupported());
    }

    @Test
    public void smallPartsInitialise() {
        // The names must appear in declaration order, and each of the two singletons must give a
        // non-null INSTANCE once its class has loaded.
        assertArrayEquals(new String[]{"AUTO", "MIC", "CAMCORDER", "VOICE_COMMUNICATION", "VOICE_RECOGNITION"},
                java.util.Arrays.stream(AudioSourceEnum.values()).map(Enum::name).toArray());
        assertNotNull(API.INSTANCE);
        assertNotNull(ActivatorIconFontProvider.INSTANCE);
    }
}
