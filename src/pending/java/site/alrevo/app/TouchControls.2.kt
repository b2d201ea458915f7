package site.alrevo.app

import android.content.Context
import android.graphics.PointF
import android.view.View

class TouchControls(context: Context) : View(context) {

    private val minimumPress = 0.07
    var hints = ControlHints()
        set(value) {
            // Store the value first, then invalidate, so the redraw that invalidate schedules sees
            // the new hints.
            field = value
            invalidate()
        }

    /**
     * The first argument differs for every button, while the second may repeat. Here fire is
     * shared by fire, leftFire and driveBy, and jump is shared by jump and bikeJump.
     */
    private val fire = b("fire", "fire", tr("Fire"))
    private val aim = b("aim", "aim", tr("Aim"))
    private val leftFire = b("leftFire", "fire", tr("Fire, left hand"))
    private val jump = b("jump", "jump", tr("Jump"))
    private val sprint = b("sprint", "sprint", tr("Sprint"))
    private val enter = b("enter", "enter_exit", tr("Enter vehicle"))
    private val weapons = b("weapons", "weapons", tr("Weapon wheel"))
    private val reload = b("reload", "reload", tr("Reload"))
    private val cover = b("cover", "cover", tr("Take cover"))
    private val crouch = b("crouch", "crouch", tr("Stealth"))
    private val switcher = b("switchCharacter", "switch_character", tr("Switch character"))
    private val special = b("special", "special_ability", tr("Special ability"))
    private val interact = b("interact", "interact", tr("Interact"))
    private val detonate = b("detonate", "detonate", tr("Detonate sticky bombs"))
    private val zoomIn = b("zoomIn", "zoom_in", tr("Zoom in"))
    private val zoomOut = b("zoomOut", "zoom_out", tr("Zoom out"))
    private val weaponPrev = b("weaponPrev", "weapon_prev", tr("Previous weapon in this slot"))
    private val weaponNext = b("weaponNext", "weapon_next", tr("Next weapon in this slot"))
    private val flashlight = b("flashlight", "flashlight", tr("Weapon flashlight"))
    private val talk = b("talk", "talk", tr("Talk to people"))
    private val gas = b("gas", "gas", tr("Gas"))
    private val brake = b("brake", "brake", tr("Brake and reverse"))
    private val handbrake = b("handbrake", "handbrake", tr("Handbrake"))
    private val bikeJump = b("bikeJump", "jump", tr("Jump"))
    private val steerLeft = b("steer_left", "steer_left", tr("Steer left"))
    private val steerRight = b("steer_right", "steer_right", tr("Steer right"))
    private val driveBy = b("driveBy", "fire", tr("Aim and shoot from vehicle"))
    private val driveAim = b("driveAim", "aim", tr("Aim from the vehicle"))
    private val duck = b("duck", "duck", tr("Duck"))
    private val horn = b("horn", "horn", tr("Horn"))
    private val lookBack = b("lookBack", "look_back", tr("Look behind"))
    private val vehicleWeapon = b("vehicleWeapon", "vehicle_weapon", tr("Next vehicle weapon"))
    private val towHook = b("towHook", "tow_hook", tr("Release tow hook"))
    private val leanBack = b("leanBack", "lean_back", tr("Lean back"))
    private val leanForward = b("leanForward", "lean_forward", tr("Lean forward"))
    private val roof = b("roof", "roof", tr("Raise or lower the roof"))
    /**
     * Shares tow_hook as its second argument with towHook but keeps its own first argument, so
     * promptButtons can tell the two apart.
     */
    private val detachTrailer = b("detachTrailer", "tow_hook", tr("Detach trailer"))
    private val nextSong = b("nextSong", "next_song", tr("Next song"))
    private val towArmUp = b("towArmUp", "tow_arm_up", tr("Raise tow arm"))
    private val towArmDown = b("towArmDown", "tow_arm_down", tr("Lower tow arm"))
    private val dive = b("dive", "dive", tr("Dive"))
    private val surface = b("surface", "surface", tr("Surface"))
    private val airFire = b("airFire", "special", tr("Fire aircraft weapon"))
    private val gear = b("gear", "landing_gear", tr("Landing gear"))
    private val throttleUp = b("throttleUp", "throttle_up", tr("Throttle up, climb"))
    private val throttleDown = b("throttleDown", "throttle_down", tr("Throttle down, descend"))
    private val yawLeft = b("yawLeft", "yaw_left", tr("Rudder left"))
    private val yawRight = b("yawRight", "yaw_right", tr("Rudder right"))
    private val camera = b("camera", "camera", tr("Change camera"))
    private val phone = b("phone", "phone", tr("Phone"))
    private val pause = b("pause", "pause", tr("Pause menu"))
    private val settings = b("settings", "settings", tr("Settings"))
    private val hideHud = b("hideHud", "hide_hud", tr("Hide HUD"))
    private val mods = b("mods", "mods", tr("Mods"))
    private val lights = b("lights", "lights", tr("Headlights"))
    private val radio = b("radio", "radio", tr("Radio"))
    private val up = b("up", "up", tr("Up"))
    private val down = b("down", "down", tr("Down"))
    private val left = b("left", "left", tr("Left"))
    private val right = b("right", "right", tr("Right"))
    private val accept = b("accept", "accept", tr("Select"))
    private val back = b("back", "back", tr("Back"))
    private val phoneOption = b("phone_option", "phone_option", tr("Phone options"))
    private val phoneKeysHandle = b("phone_keys", "phone_keys", tr("Phone keys"))
    private val taxiHurry = b("taxi_hurry", "taxi_hurry", tr("Hurry up"))
    private val taxiStop = b("taxi_stop", "taxi_stop", tr("Stop the taxi"))
    private val promptOption = b(
        "prompt_option",
        "prompt_option",
        tr("Skip mission or other option (X)")
    )
    private val bothTriggers = b(
        "script_ltrt",
        "script_ltrt",
        tr("LT and RT together (tap to hold, tap again to let go)")
    )
    private val tabLeft = b("tabLeft", "tab_left", tr("Previous tab"))
    private val tabRight = b("tabRight", "tab_right", tr("Next tab"))

    /**
     * The order of this list becomes the order of the first buttons in baseButtons. Y is the only
     * entry whose last field is not null.
     */
    private val missionButtons = listOf(
        MissionButton(226, b("script_lb", "script_lb", tr("LB")), 4, 0, 205, false, null),
        MissionButton(228, b("script_lt", "script_lt", tr("LT")), null, 1, 207, false, null),
        MissionButton(229, b("script_rt", "script_rt", tr("RT")), null, 2, 208, false, null),
        MissionButton(227, b("script_rb", "script_rb", tr("RB")), 8, 0, 206, false, null),
        MissionButton(224, b("script_x", "script_x", tr("X")), 128, 0, null, false, null),
        MissionButton(222, b("script_y", "script_y", tr("Y")), 16, 0, 204, false, listOf(75)),
        MissionButton(223, b("script_a", "script_a", tr("A")), 64, 0, null, false, null),
        MissionButton(225, b("script_b", "script_b", tr("B")), 32, 0, null, false, null),
        MissionButton(230, b("script_ls", "script_ls", tr("Left stick click")), 512, 0, null, false, null),
        MissionButton(231, b("script_rs", "script_rs", tr("Right stick click")), 1024, 0, null, false, null),
        MissionButton(232, b("script_pad_up", "script_pad_up", tr("Up")), 4096, 0, null, true, null),
        MissionButton(233, b("script_pad_down", "script_pad_down", tr("Down")), 16384, 0, null, true, null),
        MissionButton(234, b("script_pad_left", "script_pad_left", tr("Left")), 32768, 0, null, true, null)
    )
    private var polledMission = emptySet<Int>()
    /**
     * Negative infinity makes any finite time minus this value positive infinity, so an
     * elapsed-time test against it passes before the first poll is recorded.
     */
    private var menuPolledAt = Double.NEGATIVE_INFINITY
    private var lastMissionLog = ""
    /**
     * LinkedHashSet iterates in first-insertion order, unlike a plain HashSet. Adding an element
     * that is already present does not move it.
     */
    private val latchedTriggers: MutableSet<Int> = LinkedHashSet()
    private val triggerWasPressed: MutableSet<Int> = LinkedHashSet()
    private val missionAskedAt = HashMap<Int, Double>()
    private val missionButtonHold = 4.0
    private var recentMission = emptySet<Int>()
    /**
     * Mission buttons come first, followed by the fixed buttons in the order listed. A button left
     * out of this list is not part of baseButtons, even if it is declared above.
     */
    private val baseButtons: List<ControlButton> = missionButtons.map { it.button } + listOf(
        fire, aim, leftFire, jump, sprint, enter, weapons, reload, cover, crouch,
        switcher, special, interact, detonate, zoomIn, zoomOut, weaponPrev, weaponNext,
        flashlight, talk, hideHud, gas, brake, handbrake, bikeJump, steerLeft, steerRight,
        driveBy, driveAim, duck, horn, lookBack, vehicleWeapon, towHook, towArmUp, towArmDown,
        roof, leanBack, leanForward, detachTrailer, dive, surface, airFire, gear, throttleUp, throttleDown,
        yawLeft, yawRight, camera, phone, pause, settings, mods, lights, radio, nextSong, up, down, left,
        right, accept, back, phoneOption, phoneKeysHandle, taxiHurry, taxiStop, tabLeft, tabRight, promptOption, bothTriggers
    )
    /**
     * Starts equal to baseButtons, with no mod buttons yet paired in modButtons.
     */
    private var allButtons: List<ControlButton> = baseButtons
    private var modButtons: List<Pair<ControlButton, ModButton>> = emptyList()
    /**
     * post queues the work on this view's UI thread, so reset and reloadModButtons run there
     * whichever thread calls the lambda. Within one call, reset always runs before
     * reloadModButtons.
     */
    private val modButtonsChanged: () -> Unit = {
        post {
            reset()
            reloadModButtons()
        }
    }
    private var visible = emptyList<ControlButton>()

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block has to
     * stay below every button it touches. If it moved above them, those fields would still be null
     * here. promptButtons, declared further down, is not yet built when this block runs.
     */
    init {
        // Only these six are pedals. Handbrake is added as a slide target below but is not a
        // pedal.
        for (button in listOf(gas, brake, dive, surface, throttleUp, throttleDown)) {
            button.pedal = true
        }
        for (button in listOf(gas, brake, handbrake, dive, surface, throttleUp, throttleDown)) {
            button.slideTarget = true
        }
        // Enables haptic feedback for this view, which performHapticFeedback calls on it require.
        isHapticFeedbackEnabled = true
    }

    /**
     * Maps each input token to the buttons it names. Every id here repeats the first argument
     * passed to b above (leftFire, steer_left, script_ltrt), never the second, so renaming a first
     * argument must be mirrored in this map. One token may name several buttons, and several
     * tokens may share one button. For example, INPUT_RELOAD and INPUT_MELEE_ATTACK_LIGHT both
     * give reload.
     */
    private val promptButtons = mapOf(
        "INPUT_ATTACK" to listOf("fire", "leftFire"), "INPUT_ATTACK2" to listOf("fire", "leftFire"),
        "INPUT_AIM" to listOf("aim"), "INPUT_JUMP" to listOf("jump"), "INPUT_SPRINT" to listOf("sprint"),
        "INPUT_PARACHUTE_DEPLOY" to listOf("sprint"), "INPUT_ENTER" to listOf("enter", "script_y"),
        "INPUT_SELECT_WEAPON" to listOf("weapons"), "INPUT_RELOAD" to listOf("reload"),
        "INPUT_MELEE_ATTACK_LIGHT" to listOf("reload"), "INPUT_COVER" to listOf("cover"),
        "INPUT_DUCK" to listOf("crouch"), "INPUT_CONTEXT" to listOf("interact", "talk"),
        "INPUT_TALK" to listOf("interact", "talk"), "INPUT_DETONATE" to listOf("detonate"),
        "INPUT_SNIPER_ZOOM" to listOf("zoomIn", "zoomOut"), "INPUT_SNIPER_ZOOM_IN_ONLY" to listOf("zoomIn"),
        "INPUT_SNIPER_ZOOM_OUT_ONLY" to listOf("zoomOut"), "INPUT_SNIPER_ZOOM_IN_SECONDARY" to listOf("zoomIn"),
        "INPUT_SNIPER_ZOOM_OUT_SECONDARY" to listOf("zoomOut"), "INPUT_WEAPON_SPECIAL_TWO" to listOf("flashlight"),
        "INPUT_WEAPON_WHEEL_NEXT" to listOf("weaponNext"), "INPUT_WEAPON_WHEEL_PREV" to listOf("weaponPrev"),
        "INPUT_SPECIAL_ABILITY" to listOf("special"), "INPUT_SPECIAL_ABILITY_PC" to listOf("special"),
        "INPUT_SPECIAL_ABILITY_SECONDARY" to listOf("special"), "INPUT_VEH_SPECIAL_ABILITY_FRANKLIN" to listOf("special"),
        "INPUT_CHARACTER_WHEEL" to listOf("switchCharacter"), "INPUT_SELECT_CHARACTER_MICHAEL" to listOf("switchCharacter"),
        "INPUT_SELECT_CHARACTER_FRANKLIN" to listOf("switchCharacter"), "INPUT_SELECT_CHARACTER_TREVOR" to listOf("switchCharacter"),
        "INPUT_VEH_ACCELERATE" to listOf("gas"), "INPUT_VEH_BRAKE" to listOf("brake"), "INPUT_VEH_HANDBRAKE" to listOf("handbrake"),
        "INPUT_VEH_MOVE_LR" to listOf("steer_left", "steer_right"), "INPUT_VEH_EXIT" to listOf("enter", "script_y"),
        "INPUT_VEH_HORN" to listOf("horn"), "INPUT_VEH_AIM" to listOf("driveAim"), "INPUT_VEH_ATTACK" to listOf("driveBy"),
        "INPUT_VEH_DUCK" to listOf("duck"), "INPUT_VEH_LOOK_BEHIND" to listOf("lookBack"), "INPUT_LOOK_BEHIND" to listOf("lookBack"),
        "INPUT_VEH_HEADLIGHT" to listOf("lights"), "INPUT_VEH_RADIO_WHEEL" to listOf("radio"), "INPUT_VEH_NEXT_RADIO" to listOf("radio"),
        "INPUT_VEH_PREV_RADIO" to listOf("radio"), "INPUT_VEH_SELECT_NEXT_WEAPON" to listOf("vehicleWeapon"),
        "INPUT_VEH_FLY_SELECT_NEXT_WEAPON" to listOf("vehicleWeapon"), "INPUT_VEH_GRAPPLING_HOOK" to listOf("towHook"), "INPUT_VEH_ROOF" to listOf("roof"), "INPUT_VEH_JUMP" to listOf("bikeJump"),
        "INPUT_VEH_PUSHBIKE_PEDAL" to listOf("gas"), "INPUT_VEH_PUSHBIKE_SPRINT" to listOf("gas"),
        "INPUT_VEH_PUSHBIKE_FRONT_BRAKE" to listOf("brake"), "INPUT_VEH_PUSHBIKE_REAR_BRAKE" to listOf("handbrake"),
        "INPUT_VEH_SUB_ASCEND" to listOf("surface"), "INPUT_VEH_SUB_DESCEND" to listOf("dive"),
        "INPUT_VEH_FLY_THROTTLE_UP" to listOf("throttleUp"), "INPUT_VEH_FLY_THROTTLE_DOWN" to listOf("throttleDown"),
        "INPUT_VEH_FLY_YAW_LEFT" to listOf("yawLeft"), "INPUT_VEH_FLY_YAW_RIGHT" to listOf("yawRight"),
        "INPUT_VEH_FLY_UNDERCARRIAGE" to listOf("gear"), "INPUT_VEH_FLY_ATTACK" to listOf("airFire"),
        "INPUT_NEXT_CAMERA" to listOf("camera"), "INPUT_PHONE" to listOf("phone"),
        "INPUT_FRONTEND_PAUSE" to listOf("pause"), "INPUT_FRONTEND_PAUSE_ALTERNATE" to listOf("pause"),
        "INPUT_FRONTEND_ACCEPT" to listOf("accept", "script_a"), "INPUT_FRONTEND_RDOWN" to listOf("accept", "script_a"), "INPUT_CELLPHONE_SELECT" to listOf("accept"),
        "INPUT_FRONTEND_CANCEL" to listOf("back", "script_b"), "INPUT_FRONTEND_RRIGHT" to listOf("back", "script_b"), "INPUT_CELLPHONE_CANCEL" to listOf("back"),
        "INPUT_FRONTEND_X" to listOf("prompt_option", "phone_option", "script_x"), "INPUT_FRONTEND_RLEFT" to listOf("prompt_option", "phone_option", "script_x"), "INPUT_CELLPHONE_EXTRA_OPTION" to listOf("phone_option"),
        "INPUT_FRONTEND_Y" to listOf("script_y"), "INPUT_FRONTEND_RUP" to listOf("script_y"),
        "INPUT_FRONTEND_UP" to listOf("up"), "INPUT_FRONTEND_DOWN" to listOf("down"), "INPUT_FRONTEND_LEFT" to listOf("left"), "INPUT_FRONTEND_RIGHT" to listOf("right"),
        "INPUT_CELLPHONE_UP" to listOf("up"), "INPUT_CELLPHONE_DOWN" to listOf("down"), "INPUT_CELLPHONE_LEFT" to listOf("left"), "INPUT_CELLPHONE_RIGHT" to listOf("right"),
        "INPUT_FRONTEND_LB" to listOf("tabLeft", "script_lb"), "INPUT_FRONTEND_RB" to listOf("tabRight", "script_rb"),
        "INPUT_FRONTEND_LT" to listOf("script_lt", "script_ltrt"), "INPUT_FRONTEND_RT" to listOf("script_rt", "script_ltrt"),
        "INPUT_SCRIPT_RUP" to listOf("script_y"), "INPUT_SCRIPT_RDOWN" to listOf("script_a", "accept"),
        "INPUT_SCRIPT_RLEFT" to listOf("script_x", "prompt_option"), "INPUT_SCRIPT_RRIGHT" to listOf("script_b", "back"),
        "INPUT_SCRIPT_LB" to listOf("script_lb"), "INPUT_SCRIPT_RB" to listOf("script_rb"),
        "INPUT_SCRIPT_LT" to listOf("script_lt", "script_ltrt"), "INPUT_SCRIPT_RT" to listOf("script_rt", "script_ltrt"),
        "INPUTGROUP_SCRIPT_TRIGGERS" to listOf("script_lt", "script_rt", "script_ltrt"),
        "INPUT_SCRIPT_LS" to listOf("script_ls"), "INPUT_SCRIPT_RS" to listOf("script_rs"),
        "PAD_RSTICK_ROTATE" to listOf("script_rt"), "INPUT_SCRIPT_PAD_UP" to listOf("script_pad_up", "up"),
        "INPUT_SCRIPT_PAD_DOWN" to listOf("script_pad_down", "down"), "INPUT_SCRIPT_PAD_LEFT" to listOf("script_pad_left", "left"),
        "INPUT_SCRIPT_PAD_RIGHT" to listOf("interact", "right"),
        "INPUTGROUP_SCRIPT_DPAD_ALL" to listOf("script_pad_up", "script_pad_down", "script_pad_left", "up", "down", "left", "right"),
        "INPUTGROUP_FRONTEND_DPAD_ALL" to listOf("up", "down", "left", "right"),
        "INPUTGROUP_FRONTEND_DPAD_UD" to listOf("up", "down"), "INPUTGROUP_FRONTEND_DPAD_LR" to listOf("left", "right"),
        "INPUTGROUP_CELLPHONE_NAVIGATE" to listOf("up", "down", "left", "right")
    )

    private var helpTokens = emptySet<String>()
    private var lastPromptLog = ""
    private var promptButtonsDown = emptyList<String>()
    private val mapTaps = HashMap<Int, Pair<Double, PointF>>()
    private val lastPos = HashMap<Int, PointF>()
    private val painter = ControlPainter(context)

}
