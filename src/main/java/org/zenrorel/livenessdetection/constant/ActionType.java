/*
 * Liveness action kinds, each carrying a fixed int code returned by get(); the constants are
 * declared in code order, so ordinal() equals get().
 */
package org.zenrorel.livenessdetection.constant;

/**
 * 活体检测动作类型
 * <p>
 * get() is the action's code. The codes match the verifi_type values BodyTestActivity returns:
 * 1 mouth open, 2 nod, 3 head shake, 4 blink; 0 is no action.
 */
public enum ActionType {
    TYPE_NONE(0),
    TYPE_MOUTHOPEN(1),
    TYPE_NOD(2),
    TYPE_HEADSHAKE(3),
    TYPE_BLINK(4);

    private final int type;

    ActionType(int type) {
        this.type = type;
    }

    public int get() {
        return type;
    }
}
