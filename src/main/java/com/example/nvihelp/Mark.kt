/*
 * Gives each icon name one SVG path string, drawn with M, L, C, A and Z commands and held as the
 * enum's only property.
 */
package com.example.nvihelp

// SVG path data for each icon.
private enum class Mark(val path: String) {
    Help("M5,5 L9,5 L9,10 L15,10 L15,5 L19,5 L19,19 L15,19 L15,14 L9,14 L9,19 L5,19 Z"),
    Person("M16,7 A4,4 0,1 1,8 7 A4,4 0,1 1,16 7 M4,21 L4,19 C4,15 20,15 20,19 L20,21"),
    People("M14,7 A3,3 0,1 1,8 7 A3,3 0,1 1,14 7 M3,21 L3,18 C3,14 19,14 19,18 L19,21 M18,4 C22,5 22,10 18,11 M21,15 C23,16 23,18 23,20"),
    Phone("M5,3 L9,3 L11,8 L8,10 C9,13 11,15 14,16 L16,13 L21,15 L21,19 C21,23 14,21 9,17 C4,13 1,4 5,3 Z"),
    Pin("M19,10 C19,15 12,22 12,22 C12,22 5,15 5,10 A7,7 0,1 1,19 10 M14,10 A2,2 0,1 1,10 10 A2,2 0,1 1,14 10"),
    Headset("M4,14 L4,11 A8,8 0,0 1,20 11 L20,18 C20,21 16,21 14,21 M4,12 L7,12 L7,18 L4,18 Z M17,12 L20,12 L20,18 L17,18 Z"),
    Lock("M7,10 L7,7 A5,5 0,0 1,17 7 L17,10 M5,10 L19,10 L19,22 L5,22 Z M12,15 L12,18"),
    /**
     * Link's coordinates reach -1 and 25, beyond the 0 to 24 span that every other entry stays
     * within.
     */
    Link("M10,7 L12,5 C18,-1 25,6 19,12 L17,14 M14,17 L12,19 C6,25 -1,18 5,12 L7,10 M8,16 L16,8"),
    /**
     * Arrow mirrors Back: one shaft plus an open head with no Z.
     */
    Arrow("M4,12 L20,12 M14,6 L20,12 L14,18"),
    Chevron("M6,9 L12,15 L18,9"),
    Up("M6,15 L12,9 L18,15"),
    Check("M5,12 L10,17 L20,6"),
    Video("M3,5 L16,5 L16,19 L3,19 Z M16,9 L22,6 L22,18 L16,15"),
    /**
     * The last subpath is a 0.2-unit vertical segment at x 12.
     */
    Info("M21,12 A9,9 0,1 1,3 12 A9,9 0,1 1,21 12 M12,11 L12,17 M12,7 L12,7.2"),
    Back("M20,12 L4,12 M10,6 L4,12 L10,18")
}
