package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Built either from a level entry by loadFromLevel() or as a bare sprite by placeSprite(). Flag 8
 * marks an idle actor, and update() skips its state logic while it is set.
 */
public final class Actor extends SceneActor
{
    /** Facing direction values stored in {@link #direction}. */
    public static int DIR_UP = 0;
    public static int DIR_DOWN = 1;
    public static int DIR_LEFT = 2;
    public static int DIR_RIGHT = 3;
    /** Id read from the level data; used to find this actor's script and timeline group. */
    public int spawnId;
    /** Runtime state flags, mirrored into the per-actor flag table. */
    int flags = 0;
    /** Slot of this actor in the scene's actor table. */
    int index;
    /** Set to {0, 0, 1, 1} for animations with attribute bit 0x02, otherwise zero. */
    short[] limits = new short[4];

    /** Behaviour type; also selects the animation definition. */
    int state;
    /** Current facing direction, one of the DIR_ constants. */
    int direction;
    /** Sprite drawn above this actor while it is engaged. */
    Actor attachment;
    /** True while the attachment sprite is shown. */
    boolean engaged;

    private int originX;
    private int originY;
    static Actor hero;
    /** Linked actor indices and other parameters from the level data; negative means no link. */
    private short[] linkIndices;
    /** Trigger box relative to the position: [minX, minY, maxX, maxY]. */
    private short[] baseBox = new short[4];
    /** Movement bounds relative to the origin: [minX, minY, maxX, maxY]; all zero means unbounded. */
    private short[] clipBox = new short[4];
    /** Scratch buffer for the trigger box in world coordinates: [minX, minY, maxX, maxY]. */
    private short[] worldBox = new short[4];
    /** Horizontal speed, loaded from the sequence stats. */
    private int velocityX;
    /** Vertical speed, loaded from the sequence stats. */
    private int velocityY;
    /** Added to the drawn Y each movement step; loaded from the sequence stats when bit 0x04 is set. */
    private int accelY;
    /** Only cleared by reset(). */
    private int counter;
    /** Added to accelY each movement step; loaded from the sequence stats when bit 0x08 is set. */
    private int accelX;
    private int phase;
    /** Current keyframe of this actor within the active timeline. */
    private int step = 0;
    /** Index of the actor activated by this one, or -1 if none. */
    private int targetIndex = -1;

    int multiplier = 1;

    /**
     * Initializes this actor from its entry in the level data: type, flags,
     * position, id, links and boxes.
     * @param idx index of the entry
     */
    public final void loadFromLevel(int idx)
    {
        index = idx;
        byte[] data = QuakeCanvas.sceneBytes;
        int pos = QuakeCanvas.actorData[idx];

        pos += 2;
        state = data[pos++];
        animation = QuakeCanvas.animations[state];
        images = new Image[animation.imageIds.length];
        for(int i=0;i<animation.imageIds.length;i++)
            images[i] = QuakeCanvas.animImages[animation.imageIds[i]];
        byte startFrame = data[pos++];
        flags = QuakeCanvas.readBigEndian(data, pos, 4);
        pos += 4;
        pos++;
        // The stored byte is twice the link count and is read signed; an odd value drops its low
        // bit, so 9 gives 4 links.
        int count = data[pos++] >> 1;
        posX = QuakeCanvas.readBigEndian(data, pos, 2);
        originX = posX;
        pos += 2;
        posY = QuakeCanvas.readBigEndian(data, pos, 2);
        pos += 2;
        // drawnY is the Y used for drawing and posY the one used for boxes and tiles; both start
        // at the stored value.
        drawnY = posY;
        originY = drawnY;
        spawnId = QuakeCanvas.readBigEndian(data, pos, 2);
        pos += 2;
        // Sixteen bytes after the id are skipped; the link values follow them.
        pos += 16;
        linkIndices = new short[count];
        for(int i=0;i<count;i++)
        {
            linkIndices[i] = (short)QuakeCanvas.readBigEndian(data, pos, 2);
            pos += 2;
        }
        // Both tables hold four shorts per actor, so entry 3 reads elements 12 to 15.
        System.arraycopy(QuakeCanvas.actorBoxes, idx << 2, baseBox, 0, 4);
        System.arraycopy(QuakeCanvas.actorBounds, idx << 2, clipBox, 0, 4);
        targetIndex = -1;
        setSequence(startFrame, true, true);
        // Without attribute bit 0x02 the limits keep whatever values they already hold.
        if ((animation.flags & 2) != 0)
        {
            limits[0] = 0;
            limits[1] = 0;

            limits[2] = 1;
            limits[3] = 1;
        }
    }

    /**
     * Sets this actor up as a plain sprite without level data or links.
     * @param id index to assign to this actor
     * @param state behaviour type and animation definition
     * @param startFrame initial sequence
     * @return this actor
     */
    public final Actor placeSprite(int id, int state, int startFrame)
    {
        index = id;
        this.state = state;
        animation = QuakeCanvas.animations[state];
        images = new Image[animation.imageIds.length];
        for(int i=0;i<animation.imageIds.length;i++)
            images[i] = QuakeCanvas.animImages[animation.imageIds[i]];
        // Every slot is negative, so getLinked() returns null for every slot of a placed sprite.
        linkIndices = new short[]{-1,-1,-1,-1};
        baseBox = new short[]{-1,-1,-1,-1};
        clipBox = new short[]{-1,-1,-1,-1};
        targetIndex = -1;
        setSequence(startFrame, true, true);
        if ((animation.flags & 2) != 0)
        {
            limits[0] = 0;
            limits[1] = 0;

            limits[2] = 1;
            limits[3] = 1;
        }
        return this;
    }

    /**
     * Resets all mutable state of this actor to idle defaults,
     * zeroing frame arrays and clearing sequence info.
     */
    public final void reset()
    {
        // All five arrays must have the length of baseBox, which is 4.
        for(int i=0;i<baseBox.length;i++)
        {
            baseBox[i] = 0;
            clipBox[i] = 0;
            worldBox[i] = 0;
            limits[i] = 0;
            frameBox[i] = 0;
        }
        index = 0;
        state = 0;
        counter = 0;
        accelX = 0;
        phase = 0;
        step = 0;
        direction = 0;
        flags = 0;
        multiplier = 1;
        originX = 0;
        originY = 0;
        linkIndices = null;
        targetIndex = 0;
        setActive(false);
        clearPlayback();
        animation = null;
        images = null;
        setPaused(true);
        setLooping(false);
        posX = 0;
        posY = 0;
        drawnY = 0;
        velocityX = 0;
        velocityY = 0;
        accelY = 0;
    }

    /**
     * Returns true if any of the given flag bits are set.
     * @param mask flag bit(s) to test
     * @return true if any bit in mask is set
     */
    public final boolean hasFlag(int mask)
    {
        if ((flags & mask) != 0) return true;
        return false;
    }

    /**
     * Sets or clears the given flag mask, writes it back to the per-actor flag table,
     * and refreshes the visible actors when bit 0x10 or 0x40 changes.
     * @param mask flag bit(s) to set/clear
     * @param set true to set the flag, false to clear
     */
    public final void setFlag(int mask, boolean set)
    {
        if (set) flags |= mask;
        else flags &= (mask ^ 0xFFFFFFFF);
        // Only actors below sceneObjectCount have a slot in the flag table; later ones keep their
        // flags locally.
        if(index < QuakeCanvas.sceneObjectCount)
            QuakeCanvas.actorFlags[index] = flags;
        // Runs whenever the mask contains 0x10 or 0x40, even if the value did not change.
        if ((mask & 0x10) != 0 || (mask & 0x40) != 0)
            QuakeCanvas.refreshVisibleActors();
    }

    /**
     * Interaction logic selected by the current sequence: activates the linked
     * actor when the hero touches the trigger box, on a key press, once, or when
     * a flag bit of another actor is set.
     */
    private void updateBehavior()
    {
        switch (getState()) {
        case 0:
            Actor attached = getLinked(0);
            // With no actor in slot 0, the hero's box is tested.
            if (attached == null) attached = hero;

            // A targetIndex of -1 means not yet fired. Storing the started actor's index keeps the
            // trigger from firing again.
            if (targetIndex == -1)
            {
                if (overlaps(getWorldBox(), attached.getWorldBox()))
                {
                    // Puts the hero into the sequence numbered by its direction, the one update()
                    // selects when movement keys are released, so the touch stops the walk.
                    hero.applyAction(hero.direction, true);
                    // Slot 1 must hold a valid actor index here; a negative value gives null.
                    Actor link1 = getLinked(1);
                    // Only a linked actor with flag 8 set, that is an idle one, is started.
                    if (link1.hasFlag(8) && targetIndex == -1)
                    {
                        if (link1.drawnY != link1.posY)
                        {
                            link1.drawnY = link1.posY;
                            link1.velocityX = 0;
                        }
                        link1.activate();
                        targetIndex = link1.index;
                    }
                }
            }
            else if (hasFlag(0x20) && !overlaps(getWorldBox(), attached.getWorldBox()))
            {
                targetIndex = -1;
            }
            break;
        case 1:
            attached = getLinked(0);
            if (attached == null) attached = hero;
            if (overlaps(getWorldBox(), attached.getWorldBox()))
            {
                // The engaged flag starts sequence 5 once per entry into the box instead of every
                // frame. It is the hero's attachment that switches.
                if (!engaged)
                {
                    engaged = true;
                    hero.engaged = true;
                    hero.attachment.applyAction(5, true);
                }
                if (QuakeCanvas.pressed(0x00000090))
                {
                    hero.applyAction(hero.direction, true);
                    Actor trigger = getLinked(1);
                    if (trigger.hasFlag(8) && targetIndex == -1)
                    {
                        trigger.activate();
                        if (trigger.drawnY != trigger.posY)
                        {
                            trigger.drawnY = posY;
                            trigger.velocityX = 0;
                        }
                        targetIndex = trigger.index;
                        // Keys are cleared only after a successful start, not when flag 0x20
                        // resets targetIndex.
                        QuakeCanvas.clearKeys();
                    }
                    else if (hasFlag(0x20)) {
                        targetIndex = -1;
                    }
                }
            }
            else if (attachment != null && engaged)
            {
                engaged = false;
                hero.engaged = false;
            }
            break;
        case 2:
            // getState() is 2 here and targetIndex is reset to -1 below, so this runs on every
            // call. Flag 8 then stops update() from calling it until the next activate().
            if (targetIndex != getState())
            {
                setFlag(8, true);
                Actor partner = getLinked(1);
                partner.activate();
                targetIndex = -1;
            }
            break;
        case 3:
            Actor linked = getLinked(0);
            if (linked != null)
            {
                // getState() is 3 here, so a targetIndex of 3 means the partner was already
                // started.
                if (targetIndex == getState())
                {
                    if (hasFlag(0x20)) targetIndex = -1;
                }
                else if ((linked.flags & (1<<linkIndices[3])) != 0)
                {
                    Actor link1 = getLinked(1);
                    if (link1 != null)
                    {
                        if (link1.drawnY != link1.posY)
                        {
                            link1.drawnY = link1.posY;
                            link1.velocityX = 0;
                        }
                        link1.activate();
                        targetIndex = getState();
                    }
                }
            }
            break;
        }
    }

    /**
     * Advances every actor of the active timeline group to the given frame,
     * jumping to keyframes and interpolating between them.
     * @param triggerIdx timeline frame
     */
    private void applyTimeline(int triggerIdx)
    {
        // triggerMembers holds the member count of each group, triggerData the member ids and
        // triggerBlobs their keyframe records.
        for (int g = 0; g < QuakeCanvas.triggerMembers[QuakeCanvas.activeGroup]; g++)
        {
            short objId = QuakeCanvas.triggerData[QuakeCanvas.activeGroup][g];
            Actor moving;
            if ((moving = QuakeCanvas.findActor(objId)) != null)
            {
                moving.tick();
                // Each keyframe record is 10 bytes: frame at 0, sequence at 2, X at 5, Y at 7 and
                // flag bits at 9.
                byte[] path = QuakeCanvas.triggerBlobs[QuakeCanvas.activeGroup][g];
                int len = path.length / 10;
                // Advances step until the record for this frame is found or the frame lies between
                // two records. Before the first record the member is left where it is. Records
                // must be sorted by frame, and step only moves forward from the 0 set by activate().
                while (true)
                {
                    int pos = moving.step * 10;
                    if (triggerIdx == QuakeCanvas.readShortAt(path, pos))
                    {
                        byte data = QuakeCanvas.readByteAt(path, pos += 9);
                        // Record bit 0 sets flag 1, which render() passes as the first flip
                        // argument. Bit 1 sets flag 0x10.
                        moving.setFlag(1, (data & 1) != 0);
                        moving.setFlag(0x10, (data & 2) != 0);
                        moving.setSequence(QuakeCanvas.readShortAt(path, pos - 7), true, true);
                        moving.posX = QuakeCanvas.readShortAt(path, pos - 4);
                        moving.drawnY = QuakeCanvas.readShortAt(path, pos - 2);
                        moving.posY = moving.drawnY;
                        // At frame 0 the camera is pointed at the actor that owns the timeline.
                        if (moving == this && triggerIdx == 0)
                            QuakeCanvas.setCameraTarget(moving, true);
                    }
                    else if (triggerIdx <= QuakeCanvas.readShortAt(path, path.length - 10) &&
                             (triggerIdx <= QuakeCanvas.readShortAt(path, pos) || triggerIdx >= QuakeCanvas.readShortAt(path, pos + 10)))
                    {
                        if (triggerIdx < QuakeCanvas.readShortAt(path, pos)) break;
                        if (triggerIdx >= QuakeCanvas.readShortAt(path, pos + 10)) moving.step++;
                        continue;
                    }
                    if (moving.step < len - 1)
                    {
                        short endX = QuakeCanvas.readShortAt(path, (moving.step + 1) * 10 + 5);
                        short endY = QuakeCanvas.readShortAt(path, (moving.step + 1) * 10 + 7);
                        // Consecutive records must have different frames, or the division below
                        // divides by zero.
                        int span = QuakeCanvas.readShortAt(path, moving.step * 10 + 10) - QuakeCanvas.readShortAt(path, moving.step * 10);
                        short startX = QuakeCanvas.readShortAt(path, moving.step * 10 + 5);
                        short startY = QuakeCanvas.readShortAt(path, moving.step * 10 + 7);
                        // Integer division truncates. From X 10 to X 40 over 4 frames the step is
                        // 7, so the actor reaches 38 and the next keyframe snaps it to 40.
                        int dx = (endX - startX) / span;
                        int dy = (endY - startY) / span;
                        moving.posX += dx;
                        moving.drawnY += dy;
                        // Between keyframes only the drawn Y moves; posY stays at the Y of the
                        // earlier keyframe.
                        moving.posY = startY;
                        if (moving == this)
                        {
                            velocityX = dx;
                            velocityY = dy;
                        }
                    }
                    break;
                }
            }
        }
    }
    /**
    * Marks this actor with flag 8, activates the actor with the given id
    * and starts the script registered for this actor's id.
    */
    public final void enterLevel(int targetId)
    {
        setFlag(8, true);
        // If no id matches, scriptGroup keeps its previous value and that group is scheduled.
        for (int i = 0; i < QuakeCanvas.scriptOwners.length; i++)
        {
            if (QuakeCanvas.scriptOwners[i] == targetId)
            {
                QuakeCanvas.scriptGroup = i;
                break;
            }
        }
        // The target id must belong to an actor in the scene.
        Actor dest = QuakeCanvas.findActor(targetId);
        dest.activate();
        QuakeCanvas.scriptRunning = true;
        QuakeCanvas.scriptIndex = 0;
        targetIndex = dest.index;

        // The script is keyed by this actor's id, not the target's.
        if (QuakeCanvas.scriptGroup >= 0)
            QuakeCanvas.scheduleScript(QuakeCanvas.scriptGroup, spawnId);
    }

    /**
     * Returns the actor's trigger box in world coordinates.
     * @return [minX, minY, maxX, maxY] in world coordinates
     */
    private short[] getWorldBox()
    {
        // The same buffer is returned on every call, so two results from one actor cannot be
        // compared. The cast wraps sums outside -32768..32767.
        worldBox[0] = (short)(baseBox[0] + posX);
        worldBox[1] = (short)(baseBox[1] + posY);
        worldBox[2] = (short)(baseBox[2] + posX);
        worldBox[3] = (short)(baseBox[3] + posY);
        return worldBox;
    }

    /** Reusable AABB scratch buffer for frame bounding box calculations. */
    private short[] frameBox = new short[4];

    /**
     * Computes the bounding box of the current animation frame in world
     * coordinates; values 2 and 3 are swapped when flag 1 is set.
     * @return [minX, minY, maxX, maxY] frame bounds in world coordinates
     */
    private short[] computeFrameBox()
    {
        frameBox[0] = (short)(animation.frameBound(getFrame(), 0, false) + posX);
        frameBox[1] = (short)(animation.frameBound(getFrame(), 1, false) + posY);
        if (hasFlag(1))
        {
            frameBox[2] = (short)(animation.frameBound(getFrame(), 3, false) + posX);
            frameBox[3] = (short)(animation.frameBound(getFrame(), 2, false) + posY);
        }
        else
        {
            frameBox[2] = (short)(animation.frameBound(getFrame(), 2, false) + posX);
            frameBox[3] = (short)(animation.frameBound(getFrame(), 3, false) + posY);
        }
        return frameBox;
    }


    /**
     * Tests whether two AABBs overlap.
     * @param a first AABB [minX, minY, maxX, maxY]
     * @param b second AABB
     * @return true if the boxes intersect
     */
    private boolean overlaps(short[] a, short[] b)
    {
        return boxesOverlap(a[0],a[1],a[2],a[3],b[0],b[1],b[2],b[3]);
    }

    /**
     * Looks up the tile value at the given world position, passing the
     * isometric setting; 0 means blocked.
     * @param x world X coordinate
     * @param y world Y coordinate
     * @return the tile value
     */
    private static int tileAt(int x, int y)
    {
        if (QuakeCanvas.isometric)
            return QuakeCanvas.pickTile(x, y, 3, true, false);
        return QuakeCanvas.pickTile(x, y, 3, false, false);
    }

    /**
     * Switches to the given sequence and reloads the movement stats unless the
     * sequence was already playing. In isometric mode the low bit of the
     * sequence follows the DIR_DOWN bit of the direction.
     */
    public final void applyAction(int effectId, boolean reset)
    {
        if (QuakeCanvas.isometric)
        {
            // DIR_DOWN is 1, so the low bit is set for DIR_DOWN and DIR_RIGHT. For example,
            // sequence 4 facing down becomes 5.
            if ((direction & DIR_DOWN) != 0)
                effectId |= 1;
            super.setSequence(effectId, reset, true);
            if (!reset && getState() == effectId) return;
        }
        else
        {
            super.setSequence(effectId, reset, true);
            if (!reset && getState() == effectId) return;
        }
        loadFrameStats();
    }

    /**
     * Loads speed and acceleration values for the current sequence from the
     * animation's stats table; the horizontal speed is mirrored when flag 1 is set.
     */
    private void loadFrameStats()
    {
        byte[] stats = animation.frameStats();
        // Five bytes per sequence hold a mask, then X speed, Y speed, accelY and accelX; sequence
        // 3 reads bytes 15 to 19. A value whose mask bit is clear keeps its previous value, and
        // all values are signed bytes.
        int base = getState() * 5;
        byte mask = stats[base + 0];
        if ((mask & 1) != 0)
        {
            velocityX = stats[base + 1];
            // Flag 1 flips the sprite, so the X speed is negated to match.
            if (hasFlag(1)) velocityX = -velocityX;
        }
        if ((mask & 2) != 0) velocityY = stats[base + 2];
        if ((mask & 4) != 0) accelY = stats[base + 3];
        if ((mask & 8) != 0) accelX = stats[base + 4];
        if (!QuakeCanvas.isometric)
        {
            if (0 != 0)
            {
                if ((mask & 2) != 0) velocityY = -velocityY;
                if ((mask & 8) != 0) accelX = -accelX;
            }
        }
    }

    /**
     * Returns the linked actor at the given slot, or null if the slot holds a negative index.
     * @param slot link slot index
     * @return the linked actor, or null
     */
    private Actor getLinked(int slot)
    {
        short idx;
        // The slot must be below the link count, and a non-negative value must index into actors.
        if ((idx = linkIndices[slot]) >= 0)
            return QuakeCanvas.actors[idx];
        return null;
    }

    /**
     * Moves this actor by its velocity, stopping at its movement bounds, at
     * other solid actors and at blocked tiles, and applies the vertical acceleration.
     */
    private void applyMovement()
    {
        int oldX = posX;
        int oldY = posY;

        int vx = velocityX;
        int ay = accelY;
        int vy = velocityY;
        int ax = accelX;
        int nx = posX + vx;
        int ny = posY + vy;

        // False only when all four bounds are zero, which means unbounded.
        if (clipBox[0] != clipBox[1] || clipBox[2] != clipBox[3] || clipBox[1] != clipBox[2] || clipBox[0] != 0)
        {
            // A step that would leave the bounds is refused, not clamped. With originX 100, bounds
            // -20..20 and speed 4, an actor at 118 stays at 118.
            if      (nx < clipBox[0] + originX) vx = 0;
            else if (nx > clipBox[2] + originX) vx = 0;
            // Refusing the vertical step also zeroes accelX, so accelY does not change this step.
            if      (ny < clipBox[1] + originY) { ax = vy = 0; }
            else if (ny > clipBox[3] + originY) { ax = vy = 0; }
        }
        if ((animation.flags & 2) != 0)
        {
            // The position moves to the target spot so computeFrameBox() measures it there. It is
            // restored below, before the tile test.
            posX = nx;
            posY = ny;
            for (int i = 0; i < QuakeCanvas.visibleCount; i++)
            {
                Actor other;
                // No actor is tested while this one has flag 8. Two actors that both have
                // attribute bit 0x04 never block each other.
                if ((other = QuakeCanvas.visibleActors[i]) != this && other.index >= 0 &&
                    !hasFlag(0x08) &&
                    ((animation.flags & 4)==0 || (other.animation.flags & 4)==0) &&
                    overlaps(computeFrameBox(), other.computeFrameBox()))
                {
                    // Flag 0x10 or 4 on this actor lets it pass through others.
                    if (!hasFlag(0x10) && !hasFlag(4))
                        vy = vx = 0;
                }
            }
            posX = oldX;
            posY = oldY;
        }
        // Probes the target spot and four corners 8 to each side and 5 above and below; moving to
        // (50, 30) also tests (42, 25) and (58, 35). One tile value of 0 stops both axes.
        int[] tiles = new int[5];
        tiles[0] = tileAt(nx, ny);
        tiles[1] = tileAt(nx - 8, ny - 5);
        tiles[2] = tileAt(nx - 8, ny + 5);
        tiles[3] = tileAt(nx + 8, ny - 5);
        tiles[4] = tileAt(nx + 8, ny + 5);
        if (tiles[0] == 0 || tiles[1] == 0 || tiles[2] == 0 || tiles[3] == 0 || tiles[4] == 0)
        {
            if (vx != 0) vx = 0;
            if (vy != 0) vy = 0;
        }

        posX += vx;
        // accelY grows by accelX each step and offsets the drawn Y on top of the Y speed. With
        // accelY -6, accelX 2 and no Y speed, the offset goes -4, -6, -6, -4, 0 and then lands.
        accelY = ay + ax;
        drawnY = drawnY + accelY + vy;
        posY += vy;
        // Once falling (the old accelY is positive) and the drawn Y reaches posY, it snaps back to
        // posY.
        if ((drawnY >= posY) && ay>0)
        {
            drawnY = posY;
        }
    }


    /**
     * Creates the attachment sprite and registers the first state-4 actor as the hero.
     */
    public final void initActor()
    {
        attachment = QuakeCanvas.spawnActor(5, 0, false);
        engaged = false;
        switch(state)
        {
        case 4:
            // Only the first state-4 actor becomes the hero. hero is static and reset() does not
            // clear it.
            if (hero == null) hero = this;
            break;
        }
    }

    /**
     * Activates this actor: clears flags 0x5c and starts the behaviour for its
     * state type: timeline (state 0), script (state 1), interaction (state 2)
     * or choice dialog (state 3).
     */
    private void activate()
    {
        // 0x5c covers flags 0x40, 0x10, 0x08 and 0x04, so update() stops skipping this actor.
        setFlag(0x5c, false);
        switch (state)
        {
        case 0:
            setFlag(8, false);
            QuakeCanvas.triggersActive = true;
            QuakeCanvas.triggerPending = false;
            QuakeCanvas.runAllTriggers = false;
            QuakeCanvas.triggerIndex = 0;
            // Walks every group, not just the active one. Every member gets step 0 and zero
            // speeds, the last group holding this actor's id becomes active, and every member id
            // must resolve to an actor.
            for (int i=0; i<QuakeCanvas.triggerCount; i++)
            {
                for (int j=0; j < QuakeCanvas.triggerMembers[i]; j++)
                {
                    if (QuakeCanvas.triggerData[i][j] == spawnId && QuakeCanvas.activeGroup != i)
                        QuakeCanvas.activeGroup = i;
                    accelX = 0;
                    accelY = 0;
                    velocityY = 0;
                    velocityX = 0;
                    Actor objActor;
                    (objActor = QuakeCanvas.findActor(QuakeCanvas.triggerData[i][j])).step = 0;
                    objActor.accelX = 0;
                    objActor.accelY = 0;
                    objActor.velocityY = 0;
                    objActor.velocityX = 0;
                }
            }
            Actor cameraTarget;
            if ((cameraTarget = getLinked(0)) != null)
                QuakeCanvas.setCameraTarget(cameraTarget, true);
            break;
        case 1:
            // While a script is already running, no new script is started.
            if (!QuakeCanvas.scriptRunning)
            {
                setFlag(8, false);
                QuakeCanvas.scriptRunning = true;
                QuakeCanvas.scriptIndex = 0;
                for (int i = 0; i < QuakeCanvas.scriptOwners.length; i++)
                {
                    if (QuakeCanvas.scriptOwners[i] == spawnId)
                    {
                        QuakeCanvas.scriptGroup = i;
                        break;
                    }
                }
                if (QuakeCanvas.scriptGroup >= 0)
                    QuakeCanvas.scheduleScript(QuakeCanvas.scriptGroup, spawnId);
            }
            break;
        case 2:
            // Interaction starts right away unless the hero has flag 4.
            if (!hero.hasFlag(0x04))
                updateBehavior();
            break;
        case 3:
            // Link slots 1, 2, 4, 6 and 8 hold text resources, and slots 3, 5, 7 and 9 hold the
            // actor for each answer, so at least 10 links are needed.
            QuakeCanvas.getInstance().showChoices(linkIndices[0],
                             QuakeCanvas.readStringResource(linkIndices[1]),
                             QuakeCanvas.readStringResource(linkIndices[2]),
                             QuakeCanvas.readStringResource(linkIndices[4]),
                             QuakeCanvas.readStringResource(linkIndices[6]),
                             QuakeCanvas.readStringResource(linkIndices[8]));
            break;
        }
    }

    /**
     * Per-frame update: advances the animation and runs the logic for the
     * actor's state type (timeline, script, interaction, choice dialog,
     * hero input or wandering).
     */
    public final void update()
    {
        if (QuakeCanvas.inGameMenu) return;
        if (QuakeCanvas.getInstance().helpVisible) return;
        // While a timeline plays, only state-0 actors update.
        if (QuakeCanvas.triggersActive && state != 0) return;
        if (hasFlag(0x50)) return;
        // Flag 0x80 freezes the animation while the logic still runs.
        if (!hasFlag(0x80))
            tick();
        // An idle actor only keeps animating and drops any engagement.
        if (hasFlag(8))
        {
            if (attachment != null && engaged)
            {
                engaged = false;
                hero.engaged = false;
            }
            return;
        }
        switch (state)
        {
        case 0:
            // Plays all remaining frames at once and leaves the camera on this actor.
            if (QuakeCanvas.runAllTriggers)
            {
                // triggerFrames holds the number of frames of each group.
                while (QuakeCanvas.triggerIndex < QuakeCanvas.triggerFrames[QuakeCanvas.activeGroup])
                {
                    applyTimeline(QuakeCanvas.triggerIndex);
                    QuakeCanvas.triggerIndex++;
                }
                QuakeCanvas.setCameraTarget(this, true);
            }
            else
            {
                applyTimeline(QuakeCanvas.triggerIndex);
                QuakeCanvas.triggerIndex++;
            }
            if (QuakeCanvas.triggerIndex >= QuakeCanvas.triggerFrames[QuakeCanvas.activeGroup])
            {
                setFlag(8, true);
                QuakeCanvas.triggersActive = false;
                QuakeCanvas.runAllTriggers = false;
                velocityY = 0;
                velocityX = 0;
                Actor linked;
                if ((linked = getLinked(1)) != null)
                {
                    linked.activate();
                    // Set again after activate(), which clears flag 8 on the actor it runs on, so
                    // this holds even when slot 1 links back to this actor.
                    setFlag(8, true);
                }
            }
            if (QuakeCanvas.pressed(0x00000040))
                QuakeCanvas.runAllTriggers = true;
            break;
        case 1:
            QuakeCanvas.runScript();
            if (!QuakeCanvas.scriptRunning)
            {
                Actor linked = getLinked(0);
                if (linked == null)
                    linked = hero;
                // The hero is never activated from here.
                if (linked != hero)
                    linked.activate();
                targetIndex = -1;
                setFlag(8, true);
            }
            break;
        case 2:
            updateBehavior();
            break;
        case 3:
            if (!QuakeCanvas.choiceOpen)
            {
                setFlag(8, true);
                // Answers 0 to 3 start the actor in slot 3, 5, 7 or 9. Any other value starts
                // nothing, while flag 8 is already set.
                switch (QuakeCanvas.getInstance().choiceIndex)
                {
                case 0:
                    Actor linked;
                    if ((linked = getLinked(3)) != null)
                    {
                        linked.activate();
                        break;
                    }
                    break;
                case 1:
                    if ((linked = getLinked(5)) != null)
                        linked.activate();
                    break;
                case 2:
                    if ((linked = getLinked(7)) != null)
                        linked.activate();
                    break;
                case 3:
                    if ((linked = getLinked(9)) != null)
                        linked.activate();
                    break;
                }
            }
            break;
        case 4:
            // Returns before applyMovement(), so a locked hero does not move.
            if (QuakeCanvas.moving) return;
            // The first matching key wins; with none, the direction stays as it was.
            if (QuakeCanvas.pressed(260))
                direction = DIR_UP;
            else if (QuakeCanvas.pressed(2056))
                direction = DIR_DOWN;
            else if (QuakeCanvas.pressed(513))
                direction = DIR_LEFT;
            else if (QuakeCanvas.pressed(1026))
                direction = DIR_RIGHT;
            // Sequences 0-3 stand and 4-7 walk in the same direction. Held keys start the walk and
            // released keys end it; 3855 is the same mask as 0x0F0F.
            switch (getState())
            {
            case 0:
            case 1:
            case 2:
            case 3:
                if (QuakeCanvas.anyKeyHeld(3855))
                    applyAction(direction + 4, true);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                if (QuakeCanvas.isKeyReleased(0x00000F0F))
                    applyAction(direction, true);
                break;
            default:
                break;
            }
            applyMovement();
            break;
        case 5:
            if (isFinished()) {
                engaged = false;
            }
            return;
        case 29:
        case 32:
            switch (getState())
            {
            case 0:
            case 1:
            case 2:
            case 3:
                if (overlaps(getWorldBox(), hero.getWorldBox()))
                {
                    // Flag 16 is part of the 0x50 mask that makes update() return, so clearing it
                    // lets the attachment update again.
                    attachment.setFlag(16, false);
                    attachment.applyAction(5, true);
                    Actor link0 = getLinked(0);
                    // Link value 1 picks the trigger: 0 on touch, 1 on key press. Slot 0 must link
                    // an actor.
                    switch (linkIndices[1])
                    {
                    case 0:
                        if (overlaps(getWorldBox(), hero.getWorldBox())
                            && link0.hasFlag(8))
                        {
                            link0.activate();
                            targetIndex = link0.index;
                            QuakeCanvas.clearKeys();
                        }
                        break;
                    case 1:
                        if (QuakeCanvas.pressed(0x00000090))
                        {
                            if (link0.hasFlag(8) && targetIndex == -1)
                            {
                                link0.activate();
                                targetIndex = link0.index;
                                QuakeCanvas.clearKeys();
                            }
                            else if (hasFlag(0x20))
                                targetIndex = -1;
                        }
                        break;
                    }
                }
                else
                {
                    if (attachment != null && !attachment.hasFlag(16))
                        attachment.setFlag(16, true);
                    if (QuakeCanvas.randomInt(0, 0, 100) < 20)
                    {
                        if (QuakeCanvas.randomInt(0, 0, 100) > 50)
                            applyAction(0+QuakeCanvas.randomInt(0, 0, 399) / 100, true);
                        else
                            applyAction(getState() + 4, true);
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                if (isFinished())
                    applyAction(getState() - 4, true);
                break;
            default:
                break;
            }
            applyMovement();
            break;
        default:
            break;
        }
        return;
    }

    /**
     * Draws the actor's sprite relative to the camera, flipped by flags 1 and 2,
     * and the attachment above it while engaged.
     */
    public final void render(Graphics g)
    {
        // Decimal 80 is 0x50, the same mask update() uses.
        if (hasFlag(80)) return;

        int sx = posX - QuakeCanvas.cameraX;
        // Drawing uses drawnY, so vertical offsets and timeline moves show while posY stays put.
        int sy = drawnY - QuakeCanvas.cameraY;
        drawSprite(g, sx, sy, hasFlag(1), hasFlag(2));

        if (attachment != null && engaged)
        {
            attachment.update();
            // The attachment is drawn 40 pixels above the actor and is advanced here as part of
            // drawing.
            attachment.drawSprite(g, sx, sy - 40, false, false);
        }
    }
}
