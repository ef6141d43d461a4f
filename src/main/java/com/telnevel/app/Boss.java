/*
 * Runs one boss fight from its id, which picks its hit points, its sway, its special movement and
 * its list of attack patterns. Each update first glides the boss down from above the view until it
 * reaches its resting height. After that, it derives the phase from remaining hp, moves the boss
 * by sway, teleport or dash, and counts down a timer. When the timer runs out, it fires the next
 * pattern through the shared World's spawn, shake and text calls. hit lowers hp, and the phase
 * reacts on the next update.
 */
package com.telnevel.app;

import java.util.Random;

public final class Boss {
    /**
     * Pattern codes shared by PATTERNS, actInterval and the execute switch.
     */
    static final int P_SPREAD = 0;
    static final int P_RING = 1;
    static final int P_RAIN = 2;
    static final int P_SWEEP = 3;
    static final int P_DASH = 4;
    static final int P_SUMMON = 5;
    static final int P_PULL = 6;
    static final int P_MINE = 7;
    static final int P_WALL = 8;
    static final int P_CROSS = 9;
    static final int P_BURST = 10;
    /**
     * One row per boss id; the constructor indexes it by id, so ids run 0 to 9, and each row is
     * fired in order and then repeated.
     */
    private static final int[][] PATTERNS = new int[][]{{P_RAIN, P_SPREAD}, {P_SPREAD, P_SUMMON}, {P_RING, P_SWEEP, P_BURST},
            {P_PULL, P_SPREAD, P_SUMMON, P_WALL}, {P_RAIN, P_RING, P_BURST}, {P_MINE, P_SPREAD, P_WALL},
            {P_DASH, P_SPREAD, P_RING, P_CROSS}, {P_SUMMON, P_RAIN, P_RING, P_CROSS, P_BURST}, {P_RING, P_SPREAD, P_SWEEP, P_CROSS},
            {P_SPREAD, P_RING, P_SWEEP, P_SUMMON, P_RAIN, P_WALL, P_CROSS, P_BURST}};
    /**
     * Sway amplitude and speed are indexed by id; AMP[8] also sets the teleport margin for id 8.
     */
    private static final float[] AMP = new float[]{42.0F, 95.0F, 40.0F, 70.0F, 115.0F, 34.0F, 150.0F, 52.0F, 130.0F, 80.0F};
    private static final float[] SWAY_SPEED = new float[]{0.9F, 1.5F, 0.8F, 1.2F, 2.2F, 0.9F, 2.4F, 1.3F, 1.0F, 1.6F};
    public final int id;
    public final World world;
    public final Random rng;
    public float x;
    public float y;
    public float r = 42.0F;
    public float hp;
    public float maxHp;
    public int phase = 1;
    public boolean alive = true;
    public boolean entered = false;
    public float flashT = 0.0F;
    public float t = 0.0F;
    private float baseX;
    private float targetY;
    private final int[] patterns;
    private int lastPhase = 1;
    private int patIdx = 0;
    /**
     * Delay before the first attack; it only counts down once the boss has entered.
     */
    private float actT = 2.4F;
    private float moveT = 0.0F;
    private float tpT = 0.0F;
    /**
     * A negative value means no dash is running, and zero or more means a dash is under way.
     */
    private float dashT = -1.0F;
    private int dashStage;
    private float dashFromX;
    private float dashToX;

    public Boss(int id, World world, Random rng, float vw) {
        this.id = id;
        this.world = world;
        this.rng = rng;
        // Boss 0 gets 8 hp and the others 9 + 2(id+1), so id 1 has 13 and id 9 has 29.
        this.maxHp = id == 0 ? 8 : 9 + (id + 1) * 2;
        this.hp = this.maxHp;
        this.baseX = vw / 2.0F;
        this.x = this.baseX;
        this.y = -70.0F;
        // The boss starts at y -70, above the view, and settles at 17% of the view height.
        this.targetY = world.vh * 0.17F;
        this.patterns = PATTERNS[id];
        if (id == 6) {
            this.r = 30.0F;
        }

    }

    /**
     * Seconds to wait after a pattern fires. actT drops at pa per second, so in phase 3 (pa 1.76)
     * a 3.4 s ring wait lasts about 1.93 s.
     */
    private float actInterval(int pat) {
        switch (pat) {
            case P_PULL:
                return 5.5F;
            case P_WALL:
                return 3.6F;
            case P_CROSS:
                return 2.6F;
            case P_BURST:
                return 2.2F;
            case P_RING:
                return 3.4F;
            case P_RAIN:
                return 2.0F;
            case P_SWEEP:
                return 4.2F;
            case P_DASH:
                return 3.6F;
            case P_SUMMON:
                return 3.8F;
            case P_MINE:
                return 3.0F;
            default:
                return 2.0F;
        }
    }

    private void execute(int pat) {
        // Base bullet speed: 159 for id 0, rising by 9 per id to 240 for id 9.
        float bs = (this.id + 1) * 9.0F + 150.0F;
        int count;
        float start;
        int gap;
        float vx;
        float vy;
        double a;
        switch (pat) {
            case P_SPREAD:
                count = this.phase + 2;
                World.Player pl = this.world.player;
                float ang = (float)Math.atan2(pl.y - this.y, pl.x - this.x);

                for(int k = 0; k < count; ++k) {
                    // Offsets centre the fan on the aim angle; in phase 1 the 3 bullets sit at
                    // -0.34, 0 and +0.34 rad.
                    float off = (k - (this.phase + 1) / 2.0F) * 0.34F;
                    a = ang + off;
                    this.world.spawnBullet(this.x, this.y + 14.0F, (float)Math.cos(a) * bs, (float)Math.sin(a) * bs);
                }

                return;
            case P_RING:
                // Phase 1 fires 11 evenly spaced bullets and phase 3 fires 15, each at 72% speed,
                // from a random starting angle.
                count = this.phase * 2 + 9;
                start = this.rng.nextFloat() * 6.28F;

                for(int k = 0; k < count; ++k) {
                    a = k * 6.283F / count + start;
                    this.world.spawnBullet(this.x, this.y, (float)Math.cos(a) * (0.72F * bs), (float)Math.sin(a) * (0.72F * bs));
                }

                this.world.shake(4.0F);
                return;
            case P_RAIN:
                count = this.phase + 4;

                for(int k = 0; k < count; ++k) {
                    // Drops fall from just above the top, spread across the width with 20 px
                    // margins and drifting up to ±15 px/s sideways.
                    this.world.spawnBullet(20.0F + (this.world.vw - 40.0F) * this.rng.nextFloat(), -12.0F, (this.rng.nextFloat() - 0.5F) * 30.0F, Util.randFloat(60.0F, 165.0F, this.rng));
                }

                return;
            case P_SWEEP:
                this.world.spawnLaser(this.world.player.x);
                return;
            case P_DASH:
                this.startDash();
                return;
            case P_SUMMON:
                count = this.phase >= 3 ? 3 : 2;

                for(int k = 0; k < count; ++k) {
                    this.world.spawnMinion();
                }

                return;
            case P_PULL:
                this.world.pullT = 2.1F;
                this.world.addText(this.x, this.y + 60.0F, "TRACTOR BEAM!", -4300545, 2);
                return;
            case P_MINE:
                // Integer division gives 1 mine in phase 1 and 2 in phases 2 and 3.
                count = this.phase / 2 + 1;

                for(int k = 0; k < count; ++k) {
                    this.world.spawnMine();
                }

                return;
            case P_WALL:
                // Ten columns span the width with 30 px margins; a gap of 0 to 6 leaves columns
                // gap to gap+2 empty, so the three-column hole always fits.
                gap = this.rng.nextInt(7);

                for(int s = 0; s < 10; ++s) {
                    if (s < gap || s > gap + 2) {
                        this.world.spawnBullet(30.0F + (this.world.vw - 60.0F) * s / 9.0F, this.y + 44.0F, 0.0F, 0.8F * bs);
                    }
                }

                return;
            case P_CROSS:
                count = this.phase + 5;

                for(int k = 0; k < count; ++k) {
                    // The fan is centred on straight down (1.5708 rad). In phase 3, 8 bullets
                    // spread out to about ±1.47 rad, and vy is held at 60 or more so the outer
                    // bullets still fall.
                    float off = (k - (this.phase + 4) / 2.0F) * 0.42F;
                    a = 1.5708F + off;
                    vx = (float)Math.cos(a) * bs * 1.1F;
                    vy = Math.max(60.0F, (float)Math.sin(a) * bs * 1.1F);
                    this.world.spawnBullet(this.x, this.y + 10.0F, vx, vy);
                }

                return;
            case P_BURST:
                World.Player pb = this.world.player;
                float aim = (float)Math.atan2(pb.y - this.y, pb.x - this.x);

                for(int k = 0; k < 3; ++k) {
                    // Three fast shots at 1.25× speed, each jittered by up to ±0.09 rad around the
                    // player's direction.
                    a = aim + (this.rng.nextFloat() - 0.5F) * 0.18F;
                    this.world.spawnBullet(this.x, this.y + 14.0F, (float)Math.cos(a) * bs * 1.25F, (float)Math.sin(a) * bs * 1.25F);
                }

                return;
            default:
        }
    }

    /**
     * Starts a 0.55 s wind-up toward the player's x, clamped so the body stays r+10 px inside the
     * view.
     */
    private void startDash() {
        this.dashStage = 0;
        this.dashT = 0.55F;
        this.dashFromX = this.x;
        float m = this.r + 10.0F;
        this.dashToX = Math.max(m, Math.min(this.world.vw - this.r - 10.0F, this.world.player.x));
    }

    /**
     * Stage 0 holds still, stage 1 slides to the target over 0.42 s, and stage 2 returns to baseX
     * over 0.9 s. Resetting moveT at the end restarts the sway at baseX, since sin(0) is 0.
     */
    private void updateDash(float dt) {
        this.dashT -= dt;
        float progress;
        if (this.dashStage == 0) {
            if (this.dashT <= 0.0F) {
                this.dashStage = 1;
                this.dashT = 0.42F;
                this.world.shake(5.0F);
            }
        } else if (this.dashStage == 1) {
            // Clamping dashT at zero caps progress at exactly 1 when a frame overshoots.
            progress = 1.0F - Math.max(0.0F, this.dashT) / 0.42F;
            this.x = this.dashFromX + (this.dashToX - this.dashFromX) * progress;
            if (this.dashT <= 0.0F) {
                this.dashStage = 2;
                this.dashT = 0.9F;
            }
        } else {
            progress = 1.0F - Math.max(0.0F, this.dashT) / 0.9F;
            this.x = this.dashToX + (this.baseX - this.dashToX) * progress;
            if (this.dashT <= 0.0F) {
                this.dashT = -1.0F;
                this.dashStage = 0;
                this.moveT = 0.0F;
            }
        }

    }

    public int dashStage() {
        return this.dashStage;
    }

    public float dashTimer() {
        return this.dashT;
    }

    /**
     * Returns true only on the hit that kills, so hits after death report nothing; hp stops at 0.
     */
    public boolean hit(int dmg) {
        if (!this.alive) {
            return false;
        } else {
            this.hp -= dmg;
            this.flashT = 0.14F;
            if (this.hp <= 0.0F) {
                this.hp = 0.0F;
                this.alive = false;
                return true;
            } else {
                return false;
            }
        }
    }

    public float hpFrac() {
        // Returns 0 instead of dividing when maxHp is not positive.
        return this.maxHp > 0.0F ? this.hp / this.maxHp : 0.0F;
    }

    public void update(float dt) {
        this.t += dt;
        if (this.flashT > 0.0F) {
            this.flashT -= dt;
        }

        if (!this.entered) {
            // Covers a share min(1, 2.2·dt) of the remaining distance each frame and snaps into
            // place within 3 px; no attacks or phase changes happen before that.
            this.y += (this.targetY - this.y) * Math.min(1.0F, 2.2F * dt);
            if (this.targetY - this.y < 3.0F) {
                this.y = this.targetY;
                this.entered = true;
            }

        } else {
            int ph;
            // For maxHp 13, hp 7 gives phase 2 (7 ≤ 7.8) and hp 3 gives phase 3 (3 ≤ 3.9).
            if (this.hp <= 0.3F * this.maxHp) {
                ph = 3;
            } else if (this.hp <= this.maxHp * 0.6F) {
                ph = 2;
            } else {
                ph = 1;
            }

            this.phase = ph;
            // lastPhase only rises, so each announcement fires once; a drop straight from phase 1
            // to 3 announces once.
            if (ph > this.lastPhase) {
                this.lastPhase = ph;
                this.world.burst(this.x, this.y, 24, -42426, -11710, -1);
                this.world.addText(this.x, this.y + 74.0F, "PHASE " + this.phase + "!", -30070, 3);
                this.world.sfx(World.SFX_PHASE);
                this.world.shake(11.0F);
            }

            // pa is 1, 1.38 or 1.76; it speeds up the sway, the attack timer and the teleport
            // rate.
            float pa = 1.0F + (this.phase - 1) * 0.38F;
            this.moveT += dt;
            if (this.dashT >= 0.0F) {
                this.updateDash(dt);
            } else if (this.id == 8) {
                // Boss 8 teleports every 2.3/pa s to a random x at least 170 px from either edge
                // instead of swaying.
                this.tpT -= dt;
                if (this.tpT <= 0.0F) {
                    this.tpT = 2.3F / pa;
                    float mg = AMP[8] + 40.0F;
                    this.x = mg + (this.world.vw - 2.0F * mg) * this.rng.nextFloat();
                    this.world.burst(this.x, this.y, 8, -4300545, -1785857, -8769592);
                }
            } else {
                this.x = this.baseX + AMP[this.id] * (float)Math.sin(this.moveT * SWAY_SPEED[this.id] * pa);
            }

            // A ±7 px vertical bob applies whatever the horizontal motion.
            this.y = this.targetY + 7.0F * (float)Math.sin(this.moveT * 1.7F);
            float mgx = this.r + 8.0F;
            // The final clamp keeps the body on screen after sway, dash or teleport.
            this.x = Math.max(mgx, Math.min(this.world.vw - this.r - 8.0F, this.x));
            this.actT -= pa * dt;
            if (this.actT <= 0.0F) {
                // patIdx wraps through the row, and the interval of the pattern just fired sets
                // the wait before the next one.
                int pat = this.patterns[this.patIdx % this.patterns.length];
                ++this.patIdx;
                this.actT = this.actInterval(pat);
                this.execute(pat);
            }

        }
    }
}
