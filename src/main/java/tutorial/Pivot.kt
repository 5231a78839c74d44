package tutorial

import app.ralnovik.ui2.Side

/** The bubble side, under the name TutorialPointFunction uses. */
typealias Pivot = Side
