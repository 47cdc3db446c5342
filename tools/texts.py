# The texts of /1.dat, by index (see make_resources.py).
T = {0: "Loading..."}
REGIONS = ["Green Valley", "Old Forest", "Misty Lake", "Stone Bridge", "Red Canyon",
           "Sand Dunes", "Ice Peak", "Dark Caves", "Sky Tower"]
for node in range(9):
    for part in range(3):
        T[1 + node * 3 + part] = "%s, part %d cleared!" % (REGIONS[node], part + 1)
HINTS = ["Take the orbs to bring back the ground. Touch the flag to go on.",
         "Press 2 to jump. Hold it to jump higher.",
         "Take the numbered orbs in their order.",
         "Take all orbs of a set quickly, one after another.",
         "Stand on this orb until it is taken.",
         "A switch orb opens what is locked.",
         "Bounce on springs to reach high places.",
         "Stand on a lift to make it move.",
         "Keep away from the guards' watch.",
         "Beams sweep the ground: mind the shots.",
         "Push the gate from its open side.",
         "Every orb in a picture stage paints a part of the picture.",
         "Falling off the map ends the game.",
         "After a hit you are safe for a moment.",
         "Climb ledges by walking into them in the air.",
         "Slide down walls and jump off them.",
         "Well done! Keep going."]
for i, h in enumerate(HINTS):
    T[29 + i] = h
for i in range(9):
    T[47 + i] = "New region unlocked! The road goes on to %s." % REGIONS[min(i + 1, 8)]
for i in range(12):
    T[57 + i] = "Picture %d" % (i + 1)
for i in range(3):
    T[70 + i] = "You found bonus picture %d!" % (i + 1)
T[76], T[77], T[78] = "Controls", "How to play", "Tips"
T[79] = "4 and 6: run\n2: jump, hold for higher\n8: crouch\n5: select\nLeft soft key: pause"
T[80] = ("Each level is a map. Take the orbs to bring back its ground, then touch the flag.\n"
         "Then take every orb of each picture stage to paint the picture.")
T[81] = "Read the signs.\nAfter a hit you are safe for three seconds.\nDo not fall off the map."
T[105] = "Version %U %U\nDevice %U\nBuild %U\n\n(c) 2005 Acme Games.\nAll rights reserved."
T[106], T[107], T[108], T[109] = "Initializing...", "Loading resources...", "Loading...", "Please wait..."
T[110], T[111], T[112], T[113], T[114], T[115], T[116] = (
    "Play", "Gallery", "Reset", "Options", "Help", "About", "Exit")
T[118], T[119], T[120] = "Part 1", "Part 2", "Part 3"
T[121], T[122], T[123], T[124] = "Not unlocked yet", "Yes", "No", "Quit"
T[126], T[127], T[128], T[129], T[130] = "Retry", "Select", "Pause", "Resume", "Main menu"
T[132] = "Change"
T[133], T[134], T[135], T[136] = "Sound: on", "Vibration: on", "Sound: off", "Vibration: off"
T[137], T[138], T[139] = "All progress has been reset.", "Resetting...", "Best: %U%"
T[140] = "Reset all progress?"
T[141] = "Do you really want to exit?"
T[142] = "Quit this level and return to the main menu?"
T[143] = "Game over! You have no lives left."
for i, r in enumerate(REGIONS):
    T[144 + i] = r
T[153] = "Long ago the land lost its colours."
T[154] = "Only the magic orbs remember them."
T[155] = "Find the orbs in every region,"
T[156] = "and paint the world again!"
TEXTS = [T.get(i, "") for i in range(157)]
