import java.util.Random;

// Level — the maze game: a hero that eats dots in a maze of two halves, four enemies, power
// pellets, and a target that appears when a half is cleared and swaps in a new maze for it.
// Positions are in units, 8 a cell and 16 a tile; tile (r, c) has its centre at x 16c, y 16r.

public final class Level {

    // Track — the maze maps: loads them and lays a half into a wall layer
    public static final class Track {
        public int startPosition;

        // load — fetch the maps of the level's current left and right variants
        public final void load(int levelIndex, Level level) {
            level.leftLayerData = getMap(LEFT_MAP + level.leftVariant);
            level.rightLayerData = getMap(RIGHT_MAP + level.rightVariant);
            startPosition = 0;
        }

        // loadLayer — copy a half map into a cols x rows board: a map wider than half the board
        // starts at column 0, a narrower one ends at the last column
        public final void loadLayer(byte[] layer, int cols, int rows, byte[] data) {
            int width = data.length / rows;
            int first = width > cols / 2 ? 0 : cols - width;
            for (int r = 0; r < rows; r++) {
                System.arraycopy(data, r * width, layer, r * cols + first, width);
            }
        }

        // getMap — a fresh copy of map resource id (the cache hands out one shared array)
        public final byte[] getMap(int id) {
            App.requestResource(id, 1);
            try {
                App.processLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
            byte[] data = App.getData(id);
            byte[] map = new byte[data.length];
            System.arraycopy(data, 0, map, 0, data.length);
            App.releaseResource(id, 1);
            return map;
        }
    }

    // World — the clock GameScreen advances and the board's place on screen
    public static final class World {
        public long time;
        public long previousTime;
        public long lapTime;                    // ms from a target appearing to it being eaten
        public int offsetX;
        public int offsetY;
    }

    // Player — the hero's lives, heading and cell column
    public static final class Player {
        public int lives;                       // spare lives, -1 = game over
        public int direction;                   // 0 right, 1 up, 2 left, 3 down
        public int column;
        public int chargeRate;
        public boolean moving;
    }

    // Actor — a position on the board in units and what it looks like
    public static final class Actor {
        public int x;
        public int y;
        public int kind;                        // enemies: 1 = frightened by the current pellet
    }

    // Ai — an enemy's mode (0 leave home / roam, 1 chase, 2 frightened, 3 eyes) and heading
    public static final class Ai {
        public int mode;
        public int direction;
    }

    private static final int LEFT_MAP = 245;    // left half maps 245.., 15 x 15 tiles
    private static final int RIGHT_MAP = 258;   // right half maps 258.., 14 x 15 tiles
    private static final int VARIANTS = 3;      // maps a half
    private static final int COLS = 29;         // tile columns; the board wraps over them
    private static final int CELLS = 57;        // cell columns of a row in cells
    private static final int WRAP = 464;        // board width in units (58 cells)
    private static final int ITEM = 0x40;       // cell item flag: | 1 dot, 2 pellet, 3 target
    private static final int[] TARGET = {14 * CELLS + 34, 14 * CELLS + 22}; // left / right cleared
    private static final long TIME_LIMIT = 180000;
    private static final long POWER_MS = 6000;
    private static final long RELEASE_MS = 1500; // enemy i waits i * this before leaving home
    private static final long SCATTER_MS = 5000; // then heads for its corner this long
    private static final int RESPAWN_FRAMES = 96;
    private static final int PAUSE_FRAMES = 15;
    private static final int[] DX = {1, 0, -1, 0};
    private static final int[] DY = {0, -1, 0, 1};
    private static final int[] KEYS = {4, 8, 1, 2};          // key code of each direction
    private static final int[] HOME_ROW = {7, 7, 7, 5};
    private static final int[] HOME_COL = {13, 14, 15, 14};
    private static final int[] CORNER_ROW = {0, 0, 14, 14};
    private static final int[] CORNER_COL = {3, 25, 3, 25};
    private static final int[] AHEAD = {0, 2, 4, 1};         // chase: tiles ahead of the hero

    public Track track = new Track();
    public World world = new World();
    public Player player = new Player();
    public Actor hero = new Actor();
    public Actor[] enemies = new Actor[4];
    public Ai[] enemyAi = new Ai[4];
    public byte[] leftLayer = new byte[COLS * 15];   // walls: tile (r, c) at r * 29 + c
    public byte[] rightLayer = new byte[COLS * 15];
    public byte[] leftLayerData;
    public byte[] rightLayerData;
    public byte[] cells = new byte[29 * CELLS];     // items at tile centres (2r, 2c)
    public int speedScale;
    public int speed;                           // hero units per second
    public int steps = 1;
    public int scrollX;
    public int scrollY;
    public int state;                           // 0 play, 1 caught, 2 enemy eaten
    public boolean running;
    public long score;
    public long bonus;
    public long pointsValue;
    public long timeLimit = TIME_LIMIT;
    public long currentTime;
    public long powerTime;
    public int checkpoint;                      // targets eaten, -1 before start
    public int crashTimer;
    public int scoredSide;
    public int leftVariant;
    public int rightVariant;
    public int leftCount;                       // dots left on each half
    public int rightCount;
    public int leftState;                       // 1 while the half has dots, 0 once cleared
    public int rightState;

    private Random random;
    private int wish;                           // the direction the player asked for
    private boolean powered;
    private long[] waited = new long[4];        // running play an enemy has spent in mode 0
    private long[] shownAt = new long[2];       // when each half's target appeared
    private int[] pathLength = new int[15 * COLS]; // tiles to the eyes' home, by tile
    private int[] queue = new int[15 * COLS];

    public Level(int id) {
        random = new Random(id);
        for (int i = 0; i < 4; i++) {
            enemies[i] = new Actor();
            enemyAi[i] = new Ai();
        }
        reset(true);
    }

    // applyParams — p spare lives
    public final void applyParams(int p) {
        player.lives = p;
    }

    // setScreenSize — the board sits at a fixed place in the 130 x 130 play area
    public final void setScreenSize(int width, int height) {
        world.offsetX = 8;
        world.offsetY = 44;
    }

    // setLevelId — reseed the enemies' random turns so play is repeatable
    public final void setLevelId(long id) {
        random = new Random(id);
    }

    // release — drop the boards
    public final void release() {
        leftLayer = null;
        rightLayer = null;
        leftLayerData = null;
        rightLayerData = null;
        cells = null;
    }

    // resetSides — refill the items of the chosen halves from their layers; a target lying on a
    // refilled half goes
    public final void resetSides(boolean left, boolean right) {
        if (left) {
            cells[TARGET[1]] = 0;
            leftCount = fill(0);
            leftState = 1;
        }
        if (right) {
            cells[TARGET[0]] = 0;
            rightCount = fill(1);
            rightState = 1;
        }
    }

    // start — begin play: the round from its start, the hero waits for the first key
    public final void start(int levelIndex) {
        currentTime = world.time;
        reset(false);
        checkpoint = 0;
        speed = speedScale * 5;
        player.chargeRate = speed / 4;
    }

    // reset — the round (everyone home, power off, waiting for a key); with game also the score,
    // the variants and the targets count
    public final void reset(boolean game) {
        hero.x = 14 * 16;
        hero.y = 11 * 16;
        player.direction = 2;
        player.column = hero.x / 8;
        player.moving = false;
        wish = 2;
        for (int i = 0; i < 4; i++) {
            enemies[i].x = HOME_COL[i] * 16;
            enemies[i].y = HOME_ROW[i] * 16;
            enemies[i].kind = 0;
            enemyAi[i].mode = 0;
            enemyAi[i].direction = 1;
            waited[i] = 0;
        }
        powered = false;
        powerTime = currentTime - POWER_MS;
        bonus = 0;
        state = 0;
        running = false;
        crashTimer = 0;
        if (game) {
            score = 0;
            leftVariant = 0;
            rightVariant = 0;
            world.lapTime = 0;
            checkpoint = -1;
            scoredSide = 0;
        }
    }

    // prepareFrame — scoredSide is set for the one frame a target was eaten in
    public final void prepareFrame() {
        scoredSide = 0;
    }

    // finishFrame — once a frame: the caught sequence ends in a respawn, the eaten pause in play
    public final void finishFrame(int ms) {
        if (state == 1) {
            crashTimer++;
            if (crashTimer >= RESPAWN_FRAMES && player.lives > -1) reset(false);
        } else if (state == 2) {
            crashTimer++;
            if (crashTimer >= PAUSE_FRAMES) {
                state = 0;
                crashTimer = 0;
            }
        }
    }

    // update — with a key: steer the hero; with null: move everyone by the time step and act on
    // what the hero meets
    public final void update(KeyState key) {
        if (key != null) {
            steer(key.direction);
            return;
        }
        currentTime = world.time;
        if (powered && currentTime - powerTime >= POWER_MS) {
            powered = false;
            bonus = 0;
            for (int i = 0; i < 4; i++) {
                if (enemyAi[i].mode == 2) {
                    enemyAi[i].mode = 1;
                    enemies[i].kind = 0;
                }
            }
        }
        long dt = world.time - world.previousTime;
        player.moving = false;
        if (!running || state != 0) return;
        moveHero(travel(speed));
        for (int i = 0; i < 4; i++) moveEnemy(i, dt);
        for (int i = 0; i < 4 && state == 0; i++) meet(i);
    }

    // steer — remember the wanted way; reverse at once, turn now if at a tile centre and open
    private void steer(int code) {
        int d = 0;
        while (d < 4 && KEYS[d] != code) d++;
        if (d == 4) return;
        wish = d;
        if (state == 0) running = true;
        if (d == (player.direction + 2) % 4 || (atCentre(hero) && open(hero, d))) {
            player.direction = d;
        }
    }

    // travel — units moved at s units a second over the step, without losing fractions
    private int travel(int s) {
        return (int) (s * world.time / 1000 - s * world.previousTime / 1000);
    }

    // moveHero — along the way eat at each tile centre, turn when the wanted way opens, stop at walls
    private void moveHero(int dist) {
        boolean moved = false;
        while (true) {
            if (atCentre(hero)) {
                eat(hero.y / 8 * CELLS + hero.x / 8);
                if (open(hero, wish)) player.direction = wish;
                if (!open(hero, player.direction)) break;
            }
            if (dist <= 0) break;
            dist -= advance(hero, player.direction, dist);
            moved = true;
        }
        player.moving = moved;
        player.column = hero.x / 8;
    }

    // moveEnemy — wait at home, then move at the mode's speed choosing a way at each tile centre
    private void moveEnemy(int i, long dt) {
        Actor e = enemies[i];
        Ai ai = enemyAi[i];
        if (ai.mode == 0) {
            waited[i] += dt;
            if (waited[i] < RELEASE_MS * i) return;
            if (waited[i] >= RELEASE_MS * i + SCATTER_MS) ai.mode = 1;
        }
        int dist = travel(ai.mode == 2 ? speed / 2 : ai.mode == 3 ? speed * 2 : speed * 4 / 5);
        while (dist > 0) {
            if (atCentre(e)) {
                if (ai.mode == 3 && e.x == HOME_COL[i] * 16 && e.y == HOME_ROW[i] * 16) {
                    ai.mode = 0;
                    waited[i] = RELEASE_MS * i;
                    return;
                }
                ai.direction = choose(i);
            }
            dist -= advance(e, ai.direction, dist);
        }
    }

    // choose — the open non-reverse way whose next tile is nearest the mode's target (random when
    // frightened, by maze path for the eyes); reverse only at a dead end
    private int choose(int i) {
        Actor e = enemies[i];
        Ai ai = enemyAi[i];
        int row = e.y / 16;
        int col = e.x / 16;
        int tr;
        int tc;
        if (ai.mode == 0) {
            tr = CORNER_ROW[i];
            tc = CORNER_COL[i];
        } else if (ai.mode == 3) {
            tr = HOME_ROW[i];
            tc = HOME_COL[i];
            measure(tr, tc);
        } else {
            tr = (hero.y + 8) / 16 + AHEAD[i] * DY[player.direction];
            tc = (hero.x + 8) / 16 + AHEAD[i] * DX[player.direction];
        }
        int best = -1;
        int bestDist = 0;
        int ways = 0;
        for (int d = 0; d < 4; d++) {
            if (d == (ai.direction + 2) % 4 || wall(row + DY[d], col + DX[d])) continue;
            ways++;
            int dr = row + DY[d] - tr;
            int dc = ((col + DX[d] - tc) % COLS + COLS) % COLS;
            if (dc > COLS / 2) dc = COLS - dc;
            int dist = ai.mode == 3 ? pathLength[(row + DY[d]) * COLS + (col + DX[d] + COLS) % COLS]
                    : dr * dr + dc * dc;
            if (ai.mode == 2 ? random.nextInt(ways) == 0 : best < 0 || dist < bestDist) {
                best = d;
                bestDist = dist;
            }
        }
        return best >= 0 ? best : (ai.direction + 2) % 4;
    }

    // measure — pathLength from every tile to tile (tr, tc) through the maze (the eyes go by it:
    // straight-line nearness can lead them round a loop for ever)
    private void measure(int tr, int tc) {
        for (int i = 0; i < pathLength.length; i++) pathLength[i] = Integer.MAX_VALUE;
        pathLength[tr * COLS + tc] = 0;
        queue[0] = tr * COLS + tc;
        for (int head = 0, tail = 1; head < tail; head++) {
            int t = queue[head];
            for (int d = 0; d < 4; d++) {
                int r = t / COLS + DY[d];
                int c = (t % COLS + DX[d] + COLS) % COLS;
                if (!wall(r, c) && pathLength[r * COLS + c] == Integer.MAX_VALUE) {
                    pathLength[r * COLS + c] = pathLength[t] + 1;
                    queue[tail++] = r * COLS + c;
                }
            }
        }
    }

    // meet — the hero touching enemy i: a frightened one is eaten, a mode 0 or 1 one catches him
    private void meet(int i) {
        Actor e = enemies[i];
        int dx = Math.abs(e.x - hero.x);
        if (dx > WRAP / 2) dx = WRAP - dx;
        if (dx >= 8 || Math.abs(e.y - hero.y) >= 8) return;
        if (enemyAi[i].mode == 2) {
            bonus = bonus == 0 ? 200 : bonus < 1600 ? bonus * 2 : 3200;
            score += bonus;
            enemyAi[i].mode = 3;
            e.kind = 0;
            state = 2;
            crashTimer = 0;
        } else if (enemyAi[i].mode != 3) {
            state = 1;
            crashTimer = 0;
            player.lives--;
        }
    }

    // eat — the item at cell i: a dot, a pellet or a target
    private void eat(int i) {
        int item = cells[i];
        if (item == 0) return;
        cells[i] = 0;
        int side = i % CELLS < 29 ? 0 : 1;
        if (item == ITEM + 1) {
            score += 10;
            if (side == 0) leftCount--; else rightCount--;
            if ((side == 0 ? leftCount : rightCount) == 0) {
                if (side == 0) leftState = 0; else rightState = 0;
                cells[TARGET[side]] = (byte) (ITEM + 3);             // on the other half
                shownAt[side] = currentTime;
            }
        } else if (item == ITEM + 2) {
            score += 50;
            if (!powered) bonus = 0;
            powered = true;
            powerTime = currentTime;
            for (int k = 0; k < 4; k++) {
                if (enemyAi[k].mode != 3) {
                    enemyAi[k].mode = 2;
                    enemies[k].kind = 1;
                }
            }
        } else if (item == ITEM + 3) {
            newMaze(i == TARGET[0] ? 0 : 1);
        }
    }

    // newMaze — the target of half side eaten: score it and swap in that half's next map
    private void newMaze(int side) {
        pointsValue = 1000 * (checkpoint + 1);
        score += pointsValue;
        checkpoint++;
        scoredSide = side + 1;
        world.lapTime = currentTime - shownAt[side];
        if (side == 0) {
            leftVariant = (leftVariant + 1) % VARIANTS;
            leftLayerData = track.getMap(LEFT_MAP + leftVariant);
            track.loadLayer(leftLayer, COLS, 15, leftLayerData);
            leftCount = fill(0);
            leftState = 1;
        } else {
            rightVariant = (rightVariant + 1) % VARIANTS;
            rightLayerData = track.getMap(RIGHT_MAP + rightVariant);
            track.loadLayer(rightLayer, COLS, 15, rightLayerData);
            rightCount = fill(1);
            rightState = 1;
        }
        for (int i = 0; i < 4; i++) {
            Actor e = enemies[i];
            if (wall(e.y / 16, e.x / 16) || wall((e.y + 15) / 16, (e.x + 15) / 16)) {
                e.x = HOME_COL[i] * 16;         // walled in by the new map: back home
                e.y = HOME_ROW[i] * 16;
                if (enemyAi[i].mode == 3) {
                    enemyAi[i].mode = 0;
                    waited[i] = RELEASE_MS * i;
                }
            }
        }
    }

    // fill — lay half side's items from its layer into cells (keeping a target); returns its dots
    private int fill(int side) {
        byte[] layer = side == 0 ? leftLayer : rightLayer;
        int dots = 0;
        for (int r = 0; r < 15; r++) {
            for (int c = side * 15; c < 15 + side * 14; c++) {
                int i = 2 * r * CELLS + 2 * c;
                if (cells[i] == ITEM + 3) continue;
                int v = layer[r * COLS + c];
                cells[i] = (byte) (v == 2 || v == 3 ? ITEM + v - 1 : 0);
                if (v == 2) dots++;
            }
        }
        return dots;
    }

    // wall — tile (r, c) is a wall; columns wrap, rows off the board are walls
    private boolean wall(int r, int c) {
        if (r < 0 || r > 14) return true;
        c = (c % COLS + COLS) % COLS;
        return (c < 15 ? leftLayer : rightLayer)[r * COLS + c] == 1;
    }

    // open — the tile next to actor a's tile centre in direction d is not a wall
    private boolean open(Actor a, int d) {
        return !wall(a.y / 16 + DY[d], a.x / 16 + DX[d]);
    }

    private static boolean atCentre(Actor a) {
        return a.x % 16 == 0 && a.y % 16 == 0;
    }

    // advance — move actor a in direction d by dist units or up to the next tile centre;
    // returns the units moved
    private static int advance(Actor a, int d, int dist) {
        int off = (d % 2 == 0 ? a.x : a.y) % 16;
        int s = d == 0 || d == 3 ? 16 - off : (off == 0 ? 16 : off);
        if (s > dist) s = dist;
        a.x = (a.x + DX[d] * s + WRAP) % WRAP;
        a.y += DY[d] * s;
        return s;
    }
}
