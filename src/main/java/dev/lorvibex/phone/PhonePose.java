/*
 * Pose made of three vectors, rotation, offset and scale, with each axis held inside the inclusive
 * range of its Group; the constructor rejects any out-of-range vector, and adjusted steps one axis
 * while staying in range.
 */
package dev.lorvibex.phone;

public record PhonePose(Vector rotation, Vector offset, Vector scale) {
    /**
     * Rejects NaN and infinite components, so every pose value is a finite float.
     */
    public record Vector(float x, float y, float z) {
        public Vector {
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                throw new IllegalArgumentException("Nonfinite vector");
            }
        }

        /**
         * Axis 0, 1 and 2 select x, y and z; any other index throws.
         */
        public float axis(int axis) {
            return switch (axis) {
                case 0 -> x;
                case 1 -> y;
                case 2 -> z;
                default -> throw new IllegalArgumentException("Invalid axis");
            };
        }

        public Vector with(int axis, float value) {
            return switch (axis) {
                case 0 -> new Vector(value, y, z);
                case 1 -> new Vector(x, value, z);
                case 2 -> new Vector(x, y, value);
                default -> throw new IllegalArgumentException("Invalid axis");
            };
        }
    }

    /**
     * Inclusive bounds per vector; the scale range stays above zero.
     */
    public enum Group {
        ROTATION(-360F, 360F),
        OFFSET(-80F, 80F),
        SCALE(0.01F, 4F);

        public final float minimum;
        public final float maximum;
        Group(float minimum, float maximum) {
            this.minimum = minimum;
            this.maximum = maximum;
        }
    }

    public PhonePose {
        if (rotation == null || offset == null || scale == null) {
            throw new IllegalArgumentException("Missing pose vector");
        }
        validate(rotation, Group.ROTATION);
        validate(offset, Group.OFFSET);
        validate(scale, Group.SCALE);
    }

    private static void validate(Vector vector, Group group) {
        for (int axis = 0; axis < 3; axis++) {
            if (vector.axis(axis) < group.minimum || vector.axis(axis) > group.maximum) {
                throw new IllegalArgumentException("Pose outside bounds");
            }
        }
    }

    public Vector vector(Group group) {
        return switch (group) {
            case ROTATION -> rotation;
            case OFFSET -> offset;
            case SCALE -> scale;
        };
    }

    /**
     * Adds delta to one axis and clamps to the group's bounds, so rotation -350 with delta -20
     * gives -360 and scale 3.9 with delta 0.5 gives 4; the finite check matters because clamping
     * would otherwise turn an infinite delta into a bound.
     */
    public PhonePose adjusted(Group group, int axis, float delta) {
        if (!Float.isFinite(delta)) {
            throw new IllegalArgumentException("Nonfinite delta");
        }
        Vector next = vector(group).with(axis,
                Math.max(group.minimum, Math.min(group.maximum, vector(group).axis(axis) + delta)));
        return switch (group) {
            case ROTATION -> new PhonePose(next, offset, scale);
            case OFFSET -> new PhonePose(rotation, next, scale);
            case SCALE -> new PhonePose(rotation, offset, next);
        };
    }
}
