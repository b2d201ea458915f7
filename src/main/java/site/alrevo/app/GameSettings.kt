package site.alrevo.app

/// The graphics options that can only be changed from the Pause menu.
val pauseMenuOnlyGraphicsOptions: List<String> = listOf(
    "postFX",
    "waterQuality",
    "SSAO",
    "anisotropicQualityLevel",
    "tessellation",
    "MotionBlurStrength",
)
