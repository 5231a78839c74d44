package utils

import java.io.File

/** A file's name without its extension ("Sahara 12-30 15Dec.mp3" -> "Sahara 12-30 15Dec"). */
fun File.getNameWithoutDots(): String = nameWithoutExtension
