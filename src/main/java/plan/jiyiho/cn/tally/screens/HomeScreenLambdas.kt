/*
 * Holds composable lambdas that fill list items with Skeleton(4), either directly or wrapped in a
 * Card whose content is a separate lambda without a receiver.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Skeleton

internal val homeScreenLambda1: @Composable LazyItemScope.() -> Unit = {
    Skeleton(4)
}

internal val homeScreenLambda2: @Composable () -> Unit = {
    Skeleton(4)
}

internal val homeScreenLambda3: @Composable LazyItemScope.() -> Unit = {
    Card(content = homeScreenLambda2)
}

internal val homeScreenLambda4: @Composable () -> Unit = {
    Skeleton(4)
}

internal val homeScreenLambda5: @Composable LazyItemScope.() -> Unit = {
    Card(content = homeScreenLambda4)
}

/**
 * The body is empty, so invoking it emits no UI.
 */
internal val homeScreenLambda6: @Composable () -> Unit = {
}
