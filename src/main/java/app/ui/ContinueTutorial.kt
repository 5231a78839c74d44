package app.ui

import com.calnebex.ralnovik.activities.MainActivity

/** What TutorialStepAction2 1 runs 2 s after an editor level's last step: the level's popup. */
fun continueTutorial(activity: MainActivity): () -> Unit = { activity.continueTutorial() }

/** The same after the pad-edit level (TutorialStepAction2 4). */
fun continueTutorialAfterPadEdit(activity: MainActivity): () -> Unit = continueTutorial(activity)
