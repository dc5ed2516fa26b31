package net.minecraft.network.protocol.game;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): relative entity
 * moves. Rot turns the body; PosRot also moves by a delta in 1/4096 block. Angles come as bytes of
 * 256 steps per turn; both print in blocks and degrees.
 */
public abstract class ClientboundMoveEntityPacket {
    protected final int id;
    protected final byte yRot;
    protected final byte xRot;
    protected final boolean onGround;

    protected ClientboundMoveEntityPacket(int id, byte yRot, byte xRot, boolean onGround) {
        this.id = id;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    static float degrees(byte angle) {
        return angle * 360F / 256F;
    }

    protected String rotation() {
        return " yaw=" + degrees(yRot) + " pitch=" + degrees(xRot) + " onGround=" + onGround;
    }

    /** Body rotation only. */
    public static final class Rot extends ClientboundMoveEntityPacket {
        public Rot(int id, byte yRot, byte xRot, boolean onGround) {
            super(id, yRot, xRot, onGround);
        }

        @Override
        public String toString() {
            return "ClientboundMoveEntityPacket.Rot id=" + id + rotation();
        }
    }

    /** A move by (xa, ya, za) in 1/4096 block, with rotation. */
    public static final class PosRot extends ClientboundMoveEntityPacket {
        private final short xa;
        private final short ya;
        private final short za;

        public PosRot(int id, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround) {
            super(id, yRot, xRot, onGround);
            this.xa = xa;
            this.ya = ya;
            this.za = za;
        }

        @Override
        public String toString() {
            return "ClientboundMoveEntityPacket.PosRot id=" + id + " dx=" + xa / 4096D + " dy=" + ya / 4096D
                    + " dz=" + za / 4096D + rotation();
        }
    }
}
