package com.norlarel.unityplugin;

public class ActivityTags {

    // Main activity tags

    // Back to Alive Normal
    public static final int MAIN_ALIVE_NORMAL = 100;

    // Alive, Kill Unity
    public static final int MAIN_ALIVE_KILL_UNITY = 200;

    // Re-create Unity activity
    public static final int MAIN_RESTART_UNITY = 500;

    // Create Unity activity
    public static final int MAIN_START_UNITY = 400;

    // Kill Main activity
    public static final int MAIN_KILL = 600;

    // Unity Activity tags

    // Unity destroyed
    public static final int UNITY_DESTROYED = 2000;

    // Restart Unity activity
    public static final int UNITY_RESTART = 3000;

    // Kill Unity activity
    public static final int UNITY_KILL = 6000;

    /**
     * Push tags span 30000 to 30100, above both the main tags (hundreds) and the Unity tags
     * (thousands). Add, remove and remove-all take the values right after the start.
     */
    public static final int MAIN_ALIVE_PUSH_START = 30000;
    public static final int MAIN_ALIVE_PUSH_ADD = 30001;
    public static final int MAIN_ALIVE_PUSH_REMOVE = 30002;
    public static final int MAIN_ALIVE_PUSH_REMOVE_ALL = 30003;
    public static final int MAIN_ALIVE_PUSH_END = 30100;
    /**
     * Unlike the other push tags, this one is 700, within the main activity range.
     */
    public static final int MAIN_PUSH_CALLBACK = 700;

}
