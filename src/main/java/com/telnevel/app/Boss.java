package com.telnevel.app;

import java.util.Random;

public final class Boss {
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
     * Indexed by boss id (0..9); each row lists P_* attacks that the boss runs in order, starting
     * over after the last.
     */
    private static final int[][] PATTERNS = new int[][]{{2, 0}, {0, 5}, {1, 3, 10}, {6, 0, 5, 8}, {2, 1, 10}, {7, 0, 8}, {4, 0, 1, 9}, {5, 2, 1, 9, 10}, {1, 0, 3, 9}, {0, 1, 3, 5, 2, 8, 9, 10}};
    /**
     * AMP and SWAY_SPEED are also indexed by boss id and give the side-to-side sway width and
     * rate.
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
    private float actT = 2.4F;
    private float moveT = 0.0F;
    private float tpT = 0.0F;
    private float dashT = -1.0F;
    private int dashStage;
    private float dashFromX;
    private float dashToX;

    public Boss(int id, World world, Random rng, float vw) {
        this.id = id;
        this.world = world;
        this.rng = rng;
        // Boss 0 gets 8 HP; the others get 9 + 2*(id+1), e.g. id 1 gets 13 and id 9 gets 29.
        this.maxHp = (float)(id == 0 ? 8 : 9 + (id + 1) * 2);
        this.hp = this.maxHp;
        this.baseX = vw / 2.0F;
        this.x = this.baseX;
        this.y = -70.0F;
        this.targetY = world.vh * 0.17F;
        this.patterns = PATTERNS[id];
        if (id == 6) {
            this.r = 30.0F;
        }

    }

    private float actInterval(int pat) {
        switch (pat) {
            case 6:
                return 5.5F;
            case 8:
                return 3.6F;
            case 9:
                return 2.6F;
            case 10:
                return 2.2F;
            case 1:
                return 3.4F;
            case 2:
                return 2.0F;
            case 3:
                return 4.2F;
            case 4:
                return 3.6F;
            case 5:
                return 3.8F;
            case 7:
                return 3.0F;
            default:
                return 2.0F;
        }
    }

    private void execute(int pat) {
        // Base bullet speed rises with id: id 0 gives 159, id 9 gives 240.
        float bs = (float)(this.id + 1) * 9.0F + 150.0F;
        int i;
        float sp;
        double a;
        float ring;
        switch (pat) {
            case 0:
                // phase+2 bullets aimed at the player; in phase 1 that is 3 bullets at offsets
                // -0.34, 0 and +0.34 rad.
                i = this.phase + 2;
                World.Player pl = this.world.player;
                float ang = (float)Math.atan2((double)(pl.y - this.y), (double)(pl.x - this.x));

                for(int k = 0; k < i; ++k) {
                    float off = ((float)k - (float)(this.phase + 1) / 2.0F) * 0.34F;
                    a = (double)(ang + off);
                    this.world.spawnBullet(this.x, this.y + 14.0F, (float)Math.cos(a) * bs, (float)Math.sin(a) * bs);
                }

                return;
            case 1:
                // Ring size 11/13/15 for phases 1/2/3, rotated by a random start angle.
                i = this.phase * 2 + 9;
                ring = this.rng.nextFloat() * 6.28F;

                for(int k = 0; k < i; ++k) {
                    a = (double)((float)k * 6.283F / (float)i + ring);
                    this.world.spawnBullet(this.x, this.y, (float)Math.cos(a) * (0.72F * bs), (float)Math.sin(a) * (0.72F * bs));
                }

                this.world.shake(4.0F);
                return;
            case 2:
                i = this.phase + 4;

                for(int k = 0; k < i; ++k) {
                    this.world.spawnBullet(20.0F + (this.world.vw - 40.0F) * this.rng.nextFloat(), -12.0F, (this.rng.nextFloat() - 0.5F) * 30.0F, Util.randFloat(60.0F, 165.0F, this.rng));
                }

                return;
            case 3:
                this.world.spawnLaser(this.world.player.x);
                return;
            case 4:
                this.startDash();
                return;
            case 5:
                sp = this.phase >= 3 ? 3.0F : 2.0F;

                for(int k = 0; (float)k < sp; ++k) {
                    this.world.spawnMinion();
                }

                return;
            case 6:
                this.world.pullT = 2.1F;
                this.world.addText(this.x, this.y + 60.0F, "TRACTOR BEAM!", -4300545, 2);
                return;
            case 7:
                i = this.phase / 2 + 1;

                for(int k = 0; k < i; ++k) {
                    this.world.spawnMine();
                }

                return;
            case 8:
                // Leaves a gap of three adjacent columns out of ten; a start of 0..6 keeps the
                // whole gap on screen.
                i = this.rng.nextInt(7);

                for(int s = 0; s < 10; ++s) {
                    if (s < i || s > i + 2) {
                        this.world.spawnBullet(30.0F + (this.world.vw - 60.0F) * (float)s / 9.0F, this.y + 44.0F, 0.0F, 0.8F * bs);
                    }
                }

                return;
            case 9:
                i = this.phase + 5;

                for(int k = 0; k < i; ++k) {
                    // phase+5 bullets fanned around straight down (1.5708 rad), spaced 0.42 rad
                    // apart.
                    float off = ((float)k - (float)(this.phase + 4) / 2.0F) * 0.42F;
                    a = (double)(1.5708F + off);
                    sp = (float)Math.cos(a) * bs * 1.1F;
                    // Vertical speed is at least 60, so every bullet in the fan keeps moving
                    // downward.
                    ring = Math.max(60.0F, (float)Math.sin(a) * bs * 1.1F);
                    this.world.spawnBullet(this.x, this.y + 10.0F, sp, ring);
                }

                return;
            case 10:
                World.Player pb = this.world.player;
                float bas = (float)Math.atan2((double)(pb.y - this.y), (double)(pb.x - this.x));

                for(int k = 0; k < 3; ++k) {
                    a = (double)(bas + (this.rng.nextFloat() - 0.5F) * 0.18F);
                    this.world.spawnBullet(this.x, this.y + 14.0F, (float)Math.cos(a) * bs * 1.25F, (float)Math.sin(a) * bs * 1.25F);
                }

                return;
            default:
        }
    }

    private void startDash() {
        this.dashStage = 0;
        this.dashT = 0.55F;
        this.dashFromX = this.x;
        float m = this.r + 10.0F;
        // The dash target follows the player but is kept r+10 from either edge.
        this.dashToX = Math.max(m, Math.min(this.world.vw - this.r - 10.0F, this.world.player.x));
    }

    /**
     * Stage 0 is a 0.55 s wind-up, stage 1 a 0.42 s linear lunge to dashToX, and stage 2 a 0.9 s
     * glide back to baseX.
     */
    private void updateDash(float dt) {
        this.dashT -= dt;
        float dt2;
        if (this.dashStage == 0) {
            if (this.dashT <= 0.0F) {
                this.dashStage = 1;
                this.dashT = 0.42F;
                this.world.shake(5.0F);
            }
        } else if (this.dashStage == 1) {
            dt2 = 1.0F - Math.max(0.0F, this.dashT) / 0.42F;
            this.x = this.dashFromX + (this.dashToX - this.dashFromX) * dt2;
            if (this.dashT <= 0.0F) {
                this.dashStage = 2;
                this.dashT = 0.9F;
            }
        } else {
            dt2 = 1.0F - Math.max(0.0F, this.dashT) / 0.9F;
            this.x = this.dashToX + (this.baseX - this.dashToX) * dt2;
            if (this.dashT <= 0.0F) {
                this.dashT = -1.0F;
                this.dashStage = 0;
                // Setting moveT to 0 restarts the sway at sin(0), so the boss resumes from baseX
                // where the return leg ended.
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
     * Returns true only for the hit that kills; hits on a dead boss do nothing.
     */
    public boolean hit(int dmg) {
        if (!this.alive) {
            return false;
        } else {
            this.hp -= (float)dmg;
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
        return this.maxHp > 0.0F ? this.hp / this.maxHp : 0.0F;
    }

    public void update(float dt) {
        this.t += dt;
        if (this.flashT > 0.0F) {
            this.flashT -= dt;
        }

        if (!this.entered) {
            this.y += (this.targetY - this.y) * Math.min(1.0F, 2.2F * dt);
            // Eases toward targetY and snaps once within 3 px; no attacks run until then.
            if (this.targetY - this.y < 3.0F) {
                this.y = this.targetY;
                this.entered = true;
            }

        } else {
            int ph;
            // Phase 2 starts at 60% HP and phase 3 at 30%, recomputed from hp on every frame.
            if (this.hp <= 0.3F * this.maxHp) {
                ph = 3;
            } else if (this.hp <= this.maxHp * 0.6F) {
                ph = 2;
            } else {
                ph = 1;
            }

            this.phase = ph;
            // lastPhase only grows, so each phase is announced once, even if the phase value
            // changes again later.
            if (ph > this.lastPhase) {
                this.lastPhase = ph;
                this.world.burst(this.x, this.y, 24, -42426, -11710, -1);
                this.world.addText(this.x, this.y + 74.0F, "PHASE " + this.phase + "!", -30070, 3);
                this.world.sfx(22);
                this.world.shake(11.0F);
            }

            // Pace factor 1.0, 1.38 or 1.76 by phase; it speeds up the sway, the teleports and the
            // attack timer.
            float pa = 1.0F + (float)(this.phase - 1) * 0.38F;
            this.moveT += dt;
            if (this.dashT >= 0.0F) {
                this.updateDash(dt);
            } else if (this.id == 8) {
                this.tpT -= dt;
                if (this.tpT <= 0.0F) {
                    this.tpT = 2.3F / pa;
                    float mg = AMP[8] + 40.0F;
                    this.x = mg + (this.world.vw - 2.0F * mg) * this.rng.nextFloat();
                    this.world.burst(this.x, this.y, 8, -4300545, -1785857, -8769592);
                }
            } else {
                this.x = this.baseX + AMP[this.id] * (float)Math.sin((double)(this.moveT * SWAY_SPEED[this.id] * pa));
            }

            this.y = this.targetY + 7.0F * (float)Math.sin((double)(this.moveT * 1.7F));
            float mgx = this.r + 8.0F;
            this.x = Math.max(mgx, Math.min(this.world.vw - this.r - 8.0F, this.x));
            // actT starts at 2.4, which sets the delay before the first attack after entry.
            this.actT -= pa * dt;
            if (this.actT <= 0.0F) {
                int pat = this.patterns[this.patIdx % this.patterns.length];
                ++this.patIdx;
                this.actT = this.actInterval(pat);
                this.execute(pat);
            }

        }
    }
}
