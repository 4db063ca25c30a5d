/*
 * Application subclass that attaches analytics at process start, after the base onCreate runs.
 */
package plan.jiyiho.cn.tally

import android.app.Application
import plan.jiyiho.cn.tally.analytics.TallyAnalytics

class TallyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        TallyAnalytics.attach(this)
    }
}
