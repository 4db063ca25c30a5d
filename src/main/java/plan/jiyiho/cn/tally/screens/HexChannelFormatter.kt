package plan.jiyiho.cn.tally.screens

/** Renders a color channel as a lowercase hex string of at least two digits. */
internal object HexChannelFormatter : ((Int) -> CharSequence) {
    /**
     * Zero-pads, e.g. 10 gives "0a"; 256 gives "100", not clipped.
     */
    override fun invoke(it: Int): CharSequence = "%02x".format(it)
}
