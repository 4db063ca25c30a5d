/*
 * Holds the vector icon set as plain data: each icon name maps to one or more path strings written
 * in SVG path-data syntax, using commands such as M, L, h, v, c, a and z. The strings are not
 * parsed here, so whatever draws them must read that syntax. Lookups go through ICON_PATHS by
 * name. ICON_FALLBACK names an entry that exists in that map, so it can serve as a lookup key that
 * always resolves.
 */
package plan.jiyiho.cn.tally.ui

/**
 * Equals the key of the "tag" entry in ICON_PATHS, so ICON_PATHS[ICON_FALLBACK] returns a non-null
 * list while that entry stays in the map. Renaming or removing the "tag" entry without changing
 * this value would make lookups with this key return null.
 */
const val ICON_FALLBACK = "tag"

/**
 * Built with mapOf, so iteration follows the order written here, and a repeated key would silently
 * keep only its last value. Every name is listed once at present. Each list item is a separate
 * path string, and one string may hold several subpaths, as in "M9 8h6M9 12h6". All coordinates
 * fall between 2 and 22, so any change should stay on that same grid. Full circles are written as
 * two half-arcs: "M5 11 a 6 6 0 1 0 12 0 a 6 6 0 1 0 -12 0" starts at (5,11), arcs 12 units right
 * to (17,11) and back, giving radius 6 around (11,11). Segments like "h.01" draw dot-sized marks.
 */
val ICON_PATHS: Map<String, List<String>> = mapOf(
    // ── Nav / chrome ──
    "home" to listOf("M4 10.5 12 4l8 6.5", "M6 10v9h12v-9"),
    "receipt" to listOf("M6 3.5h12v17l-3-2-3 2-3-2-3 2z", "M9 8h6M9 12h6"),
    "chart" to listOf("M4 19V5", "M4 19h16", "M8 16v-5M12 16V8M16 16v-3"),
    "wallet" to listOf("M4 7.5A2.5 2.5 0 0 1 6.5 5H18v3", "M4 7.5V18a2 2 0 0 0 2 2h14V9H6.5A2.5 2.5 0 0 1 4 6.5", "M16 14h2"),
    "gear" to listOf("M4 7h8M18 7h2M4 12h4M12 12h8M4 17h10", "M12.6 7 a 2.4 2.4 0 1 0 4.8 0 a 2.4 2.4 0 1 0 -4.8 0", "M6.6 12 a 2.4 2.4 0 1 0 4.8 0 a 2.4 2.4 0 1 0 -4.8 0", "M14.6 17 a 2.4 2.4 0 1 0 4.8 0 a 2.4 2.4 0 1 0 -4.8 0"),
    // ── Actions ──
    "plus" to listOf("M12 5v14M5 12h14"),
    "minus" to listOf("M5 12h14"),
    "close" to listOf("M6 6l12 12M18 6L6 18"),
    "check" to listOf("M5 13l4 4L19 7"),
    "chevron_down" to listOf("M6 9.5l6 6 6-6"),
    "chevron_up" to listOf("M6 14.5l6-6 6 6"),
    "chevron_right" to listOf("M9.5 6l6 6-6 6"),
    "chevron_left" to listOf("M14.5 6l-6 6 6 6"),
    "arrow_left" to listOf("M19 12H5m6-7-7 7 7 7"),
    "trash" to listOf("M4 7h16", "M9 7V4.5h6V7", "M6.5 7l1 13h9l1-13", "M10 11v6M14 11v6"),
    "pencil" to listOf("M4 20h4l11-11-4-4L4 16z", "M14 6l4 4"),
    // ── Theme ──
    "sun" to listOf("M8 12 a 4 4 0 1 0 8 0 a 4 4 0 1 0 -8 0", "M12 2.5v2M12 19.5v2M2.5 12h2M19.5 12h2M5.5 5.5l1.5 1.5M17 17l1.5 1.5M18.5 5.5L17 7M7 17l-1.5 1.5"),
    "moon" to listOf("M20 14.5A8 8 0 0 1 9.5 4a8 8 0 1 0 10.5 10.5z"),
    "monitor" to listOf("M4 5h16v10H4z", "M9 19h6M12 15v4"),
    // ── Toolbar ──
    "download" to listOf("M12 4v10m-4-4 4 4 4-4", "M5 18h14"),
    "upload" to listOf("M12 16V6m-4 4 4-4 4 4", "M5 19h14"),
    "search" to listOf("M5 11 a 6 6 0 1 0 12 0 a 6 6 0 1 0 -12 0", "M15.5 15.5L20 20"),
    "filter" to listOf("M4 6h16M7 12h10M10 18h4"),
    "calendar" to listOf("M4 6h16v14H4z", "M4 10h16M9 4v3M15 4v3"),
    "tag" to listOf("M4 11V4h7l9 9-7 7z", "M6.6 8 a 1.4 1.4 0 1 0 2.8 0 a 1.4 1.4 0 1 0 -2.8 0"),
    "repeat" to listOf("M4 9h13l-3-3M20 15H7l3 3"),
    // ── Direction ──
    "arrow_in" to listOf("M17 7L7 17m0-8v8h8"),
    "arrow_out" to listOf("M7 17l10-10m0 3V7h-3"),
    // ── Misc ──
    "bank" to listOf("M4 9l8-5 8 5", "M6 9v9M18 9v9M10 9v9M14 9v9M4 19h16"),
    "card" to listOf("M3 6h18v12H3z", "M3 10h18M6 14h5"),
    "coins" to listOf("M5 7v7c0 1.7 3.1 3 7 3s7-1.3 7-3V7", "M5 12c0 1.7 3.1 3 7 3s7-1.3 7-3"),
    "target" to listOf("M4 12 a 8 8 0 1 0 16 0 a 8 8 0 1 0 -16 0", "M8.5 12 a 3.5 3.5 0 1 0 7 0 a 3.5 3.5 0 1 0 -7 0", "M12 4V2M12 22v-2"),
    // ── Category pool ──
    "food" to listOf("M7 3v8M11 3v8M9 11v10M9 3c-1.5 2-2 3-2 5", "M16 3c-1.5 1.5-2 4-2 6.5 0 2 1 3 2 3.5V21"),
    "coffee" to listOf("M5 8h12v6a5 5 0 0 1-5 5H10a5 5 0 0 1-5-5z", "M17 10h2a2 2 0 0 1 0 4h-2"),
    "utensils" to listOf("M7 3v7a2 2 0 0 0 2 2v9", "M15 3c-1.5 2-2 4-2 6h4c0-2-.5-4-2-6zM17 9v12"),
    "bus" to listOf("M5 6h14v10H5z", "M5 11h14M8 19v-3M16 19v-3M8 6V4h8v2"),
    "taxi" to listOf("M4 12l2-5h12l2 5v5H4z", "M9 7V4h6v3M4 17h16"),
    "train" to listOf("M6 4h12v11H6z", "M6 10h12M8 15l-2 5M16 15l2 5M9 19h6"),
    "shopping_bag" to listOf("M5 8h14l-1 12H6z", "M9 8V6a3 3 0 0 1 6 0v2"),
    "zap" to listOf("M13 3l-7 9h5l-2 9 7-9h-5z"),
    "gamepad" to listOf("M7 9h10a4 4 0 0 1 4 4v1a3 3 0 0 1-5.4 1.8L14 15h-4l-1.6 1.8A3 3 0 0 1 3 15v-2a4 4 0 0 1 4-4z", "M7 12v2M6 13h2M16 13h.01M18 15h.01"),
    "stethoscope" to listOf("M6 4v5a4 4 0 0 0 8 0V4", "M10 13v3a5 5 0 0 0 5 5 4 4 0 0 0 4-4v-2", "M17 11 a 2 2 0 1 0 4 0 a 2 2 0 1 0 -4 0"),
    "book_open" to listOf("M12 6c-2-1.5-5-2-8-2v13c3 0 6 .5 8 2 2-1.5 5-2 8-2V4c-3 0-6 .5-8 2z", "M12 6v13"),
    "gift" to listOf("M4 10h16v10H4zM4 10H3.5A1.5 1.5 0 0 1 5 8.5h14A1.5 1.5 0 0 1 20.5 10H20", "M12 8v12M8 8a2.5 2.5 0 1 1 4-2 2.5 2.5 0 1 1 4 2"),
    "trending_up" to listOf("M4 17l6-6 4 4 6-6", "M20 9v5M20 9h-5"),
    "briefcase" to listOf("M4 8h16v11H4z", "M9 8V5h6v3M4 13h16"),
    "more_horizontal" to listOf("M4.6 12 a 1.4 1.4 0 1 0 2.8 0 a 1.4 1.4 0 1 0 -2.8 0", "M10.6 12 a 1.4 1.4 0 1 0 2.8 0 a 1.4 1.4 0 1 0 -2.8 0", "M16.6 12 a 1.4 1.4 0 1 0 2.8 0 a 1.4 1.4 0 1 0 -2.8 0"),
    "alert" to listOf("M12 4l8 15H4z", "M12 10v4M12 16.5h.01"),
    "backspace" to listOf("M8 6h11a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H8L3 12z", "M12 10l4 4M16 10l-4 4"),
    // ── Privacy / vehicle ──
    "eye" to listOf("M2.5 12S6 6 12 6s9.5 6 9.5 6-3.5 6-9.5 6S2.5 12 2.5 12z", "M9.2 12 a 2.8 2.8 0 1 0 5.6 0 a 2.8 2.8 0 1 0 -5.6 0"),
    "eye_off" to listOf("M4.2 8.3C3 9.7 2.5 12 2.5 12s3.5 6 9.5 6c1.6 0 3-.4 4.2-1", "M9.9 5.3A8.7 8.7 0 0 1 12 5c6 0 9.5 7 9.5 7s-1 2-3 3.9", "M9.9 9.9a3 3 0 0 0 4.2 4.2", "M3 3l18 18"),
    "shield" to listOf("M12 3l7 3v6c0 4-3 7-7 9-4-2-7-5-7-9V6z", "M9 12l2 2 4-4"),
    "car" to listOf("M4 16v-3.2l1.7-4A2 2 0 0 1 7.5 7.7h9a2 2 0 0 1 1.8 1.1L20 12.8V16", "M4 12.8h16", "M7 16v1.6M17 16v1.6", "M6.6 14.4 a 0.9 0.9 0 1 0 1.8 0 a 0.9 0.9 0 1 0 -1.8 0", "M15.6 14.4 a 0.9 0.9 0 1 0 1.8 0 a 0.9 0.9 0 1 0 -1.8 0"),
    "wrench" to listOf("M15.5 4.5a4 4 0 0 0-5.2 5.2L4 16l4 4 6.3-6.3a4 4 0 0 0 5.2-5.2l-2.5 2.5-2.5-.7-.7-2.5z"),
    // ── Category pool ──
    "baby" to listOf("M7.8 9 a 4.2 4.2 0 1 0 8.4 0 a 4.2 4.2 0 1 0 -8.4 0", "M10 8.4h.01M14 8.4h.01", "M10.4 10.8c.9.7 2.3.7 3.2 0", "M6.5 20c1.2-2.6 3.2-3.9 5.5-3.9s4.3 1.3 5.5 3.9"),
    "heart" to listOf("M12 20s-7-4.4-7-9.3A3.7 3.7 0 0 1 12 8a3.7 3.7 0 0 1 7 2.7C19 15.6 12 20 12 20z"),
    "star" to listOf("M12 3.6l2.55 5.17 5.7.83-4.13 4.02.98 5.68L12 16.62l-5.1 2.68.98-5.68-4.13-4.02 5.7-.83z"),
    "paw" to listOf("M8.5 14.5c-2 0-3.6 1.4-3.6 3.1 0 1.3 1 2 2.3 2 .8 0 1.3-.3 1.8-.6.6-.3 1.1-.5 1.7-.5h2.6c.6 0 1.1.2 1.7.5.5.3 1 .6 1.8.6 1.3 0 2.3-.7 2.3-2 0-1.7-1.6-3.1-3.6-3.1-1.2 0-2.1.5-2.8 1-.5.3-.9.5-1.2.5s-.7-.2-1.2-.5c-.7-.5-1.6-1-2.8-1z", "M5.7 9.5 a 1.8 1.8 0 1 0 3.6 0 a 1.8 1.8 0 1 0 -3.6 0", "M10.2 7.5 a 1.8 1.8 0 1 0 3.6 0 a 1.8 1.8 0 1 0 -3.6 0", "M14.7 9.5 a 1.8 1.8 0 1 0 3.6 0 a 1.8 1.8 0 1 0 -3.6 0"),
    "ticket" to listOf("M4 8.5A1.5 1.5 0 0 1 5.5 7h13A1.5 1.5 0 0 1 20 8.5v2a1.8 1.8 0 0 0 0 3v2a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 4 15.5v-2a1.8 1.8 0 0 0 0-3z", "M13 7v1.6M13 11.2v1.6M13 15.4V17"),
    "camera" to listOf("M4 8.5h3.2L8.8 6h6.4l1.6 2.5H20a1 1 0 0 1 1 1V18a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V9.5a1 1 0 0 1 1-1z", "M8.7 13.5 a 3.3 3.3 0 1 0 6.6 0 a 3.3 3.3 0 1 0 -6.6 0"),
    "image" to listOf("M5 3.5h14A1.5 1.5 0 0 1 20.5 5v14a1.5 1.5 0 0 1-1.5 1.5H5A1.5 1.5 0 0 1 3.5 19V5A1.5 1.5 0 0 1 5 3.5z", "M7.3 9 a 1.5 1.5 0 1 0 3 0 a 1.5 1.5 0 1 0 -3 0", "M3.8 17.2l4.6-4.6 3.1 3.1 3.2-3.2 5.5 5.4"),
    "cloud" to listOf("M7.5 18.5h9.2a3.8 3.8 0 0 0 .5-7.6 5.4 5.4 0 0 0-10.3-1.3A3.9 3.9 0 0 0 7.5 18.5z"),
    "layers" to listOf("M12 3.5l8 4.2-8 4.2-8-4.2z", "M4 12.3l8 4.2 8-4.2", "M4 16.3l8 4.2 8-4.2"),
    "plane" to listOf("M21 3 3 10.5l7.2 2.3L12.5 20 21 3z", "M10.2 12.8 21 3"),
    "bike" to listOf("M2.8 16.5 a 3.2 3.2 0 1 0 6.4 0 a 3.2 3.2 0 1 0 -6.4 0", "M14.8 16.5 a 3.2 3.2 0 1 0 6.4 0 a 3.2 3.2 0 1 0 -6.4 0", "M6 16.5h6l3-6.5h-4", "M12 16.5l4-6.5h3", "M9 10h3"),
    "fuel" to listOf("M4 20V5a1 1 0 0 1 1-1h7a1 1 0 0 1 1 1v15", "M3 20h11M5 10h7", "M13 8h3l3 3v6a1.5 1.5 0 0 1-3 0v-3h-3"),
    "music" to listOf("M9 18V5l10-2v13", "M4 18 a 2.5 2.5 0 1 0 5 0 a 2.5 2.5 0 1 0 -5 0", "M14 16 a 2.5 2.5 0 1 0 5 0 a 2.5 2.5 0 1 0 -5 0"),
    "film" to listOf("M4.5 4.5h15v15h-15z", "M8.5 4.5v15M15.5 4.5v15M4.5 9h4M4.5 15h4M15.5 9h4M15.5 15h4"),
    "dumbbell" to listOf("M7 6.5v11M17 6.5v11M4.5 9v6M19.5 9v6M7 12h10"),
    "pill" to listOf("M10.5 20.5a5 5 0 0 1-7-7l10-10a5 5 0 0 1 7 7l-10 10z", "M8.5 8.5l7 7"),
    "school" to listOf("M2.5 9 12 4l9.5 5L12 14 2.5 9z", "M6 11.5v4.5c0 1.4 2.7 2.8 6 2.8s6-1.4 6-2.8v-4.5", "M21.5 9v6"),
    "shirt" to listOf("M8 4 4 6l1.5 4L8 9v11h8V9l2.5 1L20 6l-4-2a4 4 0 0 1-8 0z"),
    // ── Category pool: People ──
    "users" to listOf("M16 20v-2a4 4 0 0 0-4-4H6a4 4 0 0 0-4 4v2", "M5.5 7 a 3.5 3.5 0 1 0 7 0 a 3.5 3.5 0 1 0 -7 0", "M22 20v-2a4 4 0 0 0-3-3.87", "M16 3.13a4 4 0 0 1 0 7.75"),
    // ── Category pool: Communication ──
    "phone" to listOf("M8 2.5h8A1.5 1.5 0 0 1 17.5 4v16a1.5 1.5 0 0 1-1.5 1.5H8A1.5 1.5 0 0 1 6.5 20V4A1.5 1.5 0 0 1 8 2.5z", "M11 18.5h2"),
    "wifi" to listOf("M2.5 8.5a14.5 14.5 0 0 1 19 0", "M5.5 12a10 10 0 0 1 13 0", "M8.5 15.5a5.5 5.5 0 0 1 7 0", "M12 19h.01"),
    // ── Category pool: Other ──
    "hotel" to listOf("M3 20V6M3 12h18v8M3 20h18M7 12V9.5h4V12"),
    "percent" to listOf("M19 5 5 19", "M4.5 7 a 2.5 2.5 0 1 0 5 0 a 2.5 2.5 0 1 0 -5 0", "M14.5 17 a 2.5 2.5 0 1 0 5 0 a 2.5 2.5 0 1 0 -5 0"),
    "pizza" to listOf("M12 2.5 2.8 20.2c5.9 1.8 12.5 1.8 18.4 0L12 2.5z", "M8.5 10.5a6 6 0 0 1 7 0", "M12 14.5h.01"),
    "award" to listOf("M7 9 a 5 5 0 1 0 10 0 a 5 5 0 1 0 -10 0", "M8.5 13.5 7 21l5-2.5L17 21l-1.5-7.5"),
)
