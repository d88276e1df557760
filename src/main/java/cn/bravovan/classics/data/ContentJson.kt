package cn.bravovan.classics.data

import kotlinx.serialization.json.Json

/** The one Json used for server answers, stored rows and backups; unknown keys are skipped. */
val contentJson = Json { ignoreUnknownKeys = true }
