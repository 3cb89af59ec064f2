/*
 * Three audio choices for episodes: all, subbed only, or dubbed only.
 */
package com.evnovia.app.feature.details

enum class EpisodeAudioFilter { ALL, SUBBED, DUBBED }
