package app.shell;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.ai.ct.TraceHelper;
import com.hongyan.oemapp.hyqw.R;
import com.calverex.smart.dynamic.resource.DynamicResource;

/**
 * Every resource lookup goes through the context passed to super.attachBaseContext, not through
 * the Activity's default resources.
 */
public class ShellActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating this layout resolves resources through getResources below, so it relies on
        // attachBaseContext having already run.
        setContentView(R.layout.a2348u2348t2348);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        // Wrap the base context so resources are served by DynamicResource
        super.attachBaseContext(DynamicResource.wrap(newBase));
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tick();
        TraceHelper.tick();
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tick();
        TraceHelper.tick();
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tick();
    }

    @Override
    public Resources getResources() {
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tickValue(0);
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tick();
        TraceHelper.tickValue(0);
        TraceHelper.tickValue(0);
        TraceHelper.tick();
        TraceHelper.tick();
        TraceHelper.tick();
        // getBaseContext() stays null until super.attachBaseContext returns, so any lookup made
        // before that point throws NullPointerException.
        return getBaseContext().getResources();
    }
}
