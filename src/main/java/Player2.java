/*
 * Holds one player's state and the computer player's turn logic. That state covers money, tax,
 * five research branches with levels, rates and progress, known technologies as two bit masks,
 * artifacts, five ship designs and a queue of news events. A player is built either by the full
 * constructor or by the bare constructor followed by load, and save writes the same fields in the
 * same order as load reads them. Each turn advanceTurn completes research, refits designs for
 * computer players and raises branch levels. balanceFleets must run before transferFleets, because
 * it leaves the source and target planets in sourceCell and targetCell, which transferFleets
 * reads. Map data comes from the shared MainMidlet.gameEngine systems and ships lists.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class Player2 {

    /**
     * Ship slots start with fixed designs packed into parts and weapons. knownTechsLow = 1 means
     * only technology 0 is known, and research starts on technology 2. All five branches start at
     * level 1 with rate 20.
     */
    public Player2(int startMoney, int paletteIndex, int factionId) {
        race = 0;
        dirty = false;
        installSlot = -1;
        artifactMask = 0;
        tax = 10;
        productionTaxShare = 0;
        researchProgress = 0;
        researchTarget = 2;
        researchShare = 50;
        money = startMoney;
        colorIndex = paletteIndex;
        ownerId = factionId;
        // The portrait is picked by colour index, so MainMidlet.gameEngine and its portraitImages
        // must already exist, with an entry at colorIndex, before a player is constructed.
        sprite = MainMidlet.gameEngine.portraitImages[colorIndex];
        // Each of the five design slots gets a localized name, and its parts and weapons are set
        // as packed values that Ship decodes.
        for(int i = 0; i < 5; i++)
        {
            designs[i] = new Ship();
            switch(i)
            {
            default:
                break;

            case 0:
                designs[i].shipName = MainMidlet.getPref("scaut");
                designs[i].parts = 4097;
                designs[i].weapons = 1;
                break;

            case 1:
                designs[i].shipName = MainMidlet.getPref("drednout");
                designs[i].parts = 268443650;
                designs[i].weapons = 7;
                break;

            case 2:
                designs[i].shipName = MainMidlet.getPref("frigate");
                designs[i].parts = 536883203;
                designs[i].weapons = 17;
                break;

            case 3:
                designs[i].shipName = MainMidlet.getPref("cryser");
                designs[i].parts = 805330947;
                designs[i].weapons = 35;
                break;

            case 4:
                designs[i].shipName = MainMidlet.getPref("linkor");
                designs[i].parts = 805330946;
                designs[i].weapons = 0x20011;
                break;
            }
        }

        computerControlled = false;
        knownTechsLow = 1;
        knownTechsHigh = 0;
        // The loop walks levels.length, which is 5; rates and progress have the same length and
        // share its index.
        for(int j = 0; j < levels.length; j++)
        {
            levels[j] = 1;
            rates[j] = 20;
            progress[j] = 0;
        }

        // The event list starts empty; events are appended by addEvent and removed only by
        // clearEvents.
        events = new Vector();
        // Icons are built last, once colorIndex is set.
        buildPartIcons(colorIndex);
    }

    /**
     * Bare instance for load, which fills every saved field and builds the part icons. Levels, rates
     * and designs stay at defaults until then.
     */
    public Player2() {
        events = new Vector();
        dirty = false;
        installSlot = -1;
    }

    /**
     * Two frames per hull: the first half loaded with flag false, the second at offset
     * hulls.length with flag true.
     */
    private void buildPartIcons(int i) {
        // The array holds two entries per hull, so its size is twice ItemData.hulls.length.
        partIcons = new PackedImage[ItemData.hulls.length * 2];
        for(int j = 0; j < ItemData.hulls.length; j++)
        {
            partIcons[j] = PackedImage.loadPaletteFrames(String.valueOf(j), String.valueOf(i), false);
            partIcons[j + ItemData.hulls.length] = PackedImage.loadPaletteFrames(String.valueOf(j), String.valueOf(i), true);
        }

    }

    /**
     * Gives 2 when isPremium is set and 1 otherwise.
     */
    public final int getMultiplier()
    { return isPremium ? 2 : 1;
    }

    /**
     * race indexes productionBonus, scienceBonus and baseBonus, so it must be 0..3.
     */
    public final int getProductionBonus()
    { return productionBonus[race];    }

    /**
     * Reads the science table by race, under the same 0..3 range as getProductionBonus.
     */
    public final int getScienceBonus()
    { return scienceBonus[race];    }

    /**
     * A special bonus counts as owned when the technology named by its requiredTech is known.
     */
    public final boolean hasSpecialTech(int i)
    { return hasTechBit(ItemData.bonuses[i].requiredTech); }

    // technologies 0..31 live in the low mask, the rest in the high mask
    public final boolean hasTechBit(int i)
    { if(i < 32)
        return (knownTechsLow & 1 << i) != 0;
        else
        return (knownTechsHigh & 1 << i - 32) != 0;
    }

    /**
     * Refreshes knownCount by testing each index of ItemData.technologies against the two masks;
     * getTotalScore calls it before reading the count.
     */
    public final void countTechs()
    { knownCount = 0;
        for(int i = 0; i < ItemData.technologies.length; i++)
        {
            if(hasTechBit(i))
                knownCount++;
        }

    }

    /**
     * Gives the highest engine index whose technology is known, which relies on the table being
     * ordered from weakest to best. The result is 0 when none is known.
     */
    public final int getBestEngine()
    { int best = 0;
        for(int i = 0; i < ItemData.engines.length; i++)
            if(hasTechBit(ItemData.engines[i].requiredTech))
                best = i;

        return best;
    }

    /**
     * Uses the same highest-known-index rule over ItemData.computers.
     */
    public final int getBestComputer()
    { int best = 0;
        for(int i = 0; i < ItemData.computers.length; i++)
            if(hasTechBit(ItemData.computers[i].requiredTech))
                best = i;

        return best;
    }

    /**
     * Uses the same highest-known-index rule over ItemData.armors.
     */
    public final int getBestArmor()
    { int best = 0;
        for(int i = 0; i < ItemData.armors.length; i++)
            if(hasTechBit(ItemData.armors[i].requiredTech))
                best = i;

        return best;
    }

    /**
     * Artifacts are bits of one int, so indexes 0..31 map to distinct bits; adding an artifact
     * that is already owned changes nothing.
     */
    public final void addArtifact(int i)
    { artifactMask |= 1 << i;
    }

    public final boolean hasArtifact(int i)
    { return (artifactMask & 1 << i) != 0;
    }

    /**
     * Research targets 1..254 are technology indexes, and 255 and up select artifacts; 0 means no
     * research target. A technology completes once researchProgress has reached its cost;
     * researchProgress itself is not raised in this method.
     */
    public final void advanceTurn(int production)
    { if(researchTarget > 0 && researchTarget < 255 && ItemData.technologies[researchTarget].cost <= researchProgress)
    {
        // The news event is queued before researchTarget is reset, so it carries the index of the
        // finished technology.
        addEvent(20, researchTarget, "");
        if(researchTarget < 32)
            knownTechsLow |= 1 << researchTarget;
        else
            knownTechsHigh |= 1 << researchTarget - 32;
        // Resetting to target 0 keeps the completion block from firing again until a new target is
        // chosen.
        researchTarget = 0;
        researchProgress = 0;
        // dirty is set only here, on a technology completion.
        dirty = true;
        if(computerControlled)
        {
            // search the best ship layout for every ship slot with the newly known parts
            // best starts as the current design, so a new layout replaces it only with strictly
            // higher strength.
            Ship trial = new Ship();
            Ship best = new Ship();
            int bestEngine = getBestEngine();
            for(int slot = 0; slot < designs.length; slot++)
            {
                best.parts = designs[slot].parts;
                best.weapons = designs[slot].weapons;
                trial.parts = designs[slot].parts;
                // Before any weapon is tried, every slot gets the best known computer, engine and
                // armor. Part 0 starts at 1, and part 28 holds the slot index.
                trial.setPart(24, getBestComputer());
                trial.setPart(20, bestEngine);
                trial.setPart(8, getBestArmor());
                trial.setPart(0, 1);
                trial.setPart(28, slot);
                int weaponsTried = 0;
                do
                {
                    // The known-weapon count is taken again on every pass; the loop ends once
                    // every known weapon has been tried.
                    int knownWeapons = 0;
                    for(int w = 0; w < ItemData.weapons.length; w++)
                    {
                        if(hasTechBit(ItemData.weapons[w].requiredTech))
                            knownWeapons++;
                    }

                    if(weaponsTried >= knownWeapons)
                        break;
                    // weapon becomes the index of the (weaponsTried + 1)-th known weapon, so
                    // weaponsTried walks over known weapons only.
                    int wanted = weaponsTried + 1;
                    int seen = 0;
                    int weapon = 0;
                    for(; weapon < ItemData.weapons.length; weapon++)
                    {
                        if(hasTechBit(ItemData.weapons[weapon].requiredTech))
                        {
                            seen++;
                            if(seen == wanted)
                                break;
                        }
                    }

                    // The three counters restart at 1 for each weapon, so every weapon search
                    // starts from the smallest layout.
                    int armorCount = 1;
                    int weaponCount = 1;
                    int engineCount = 1;
                    trial.setPart(12, 1);
                    // For one weapon, grow the weaponCount and armorCount together. Whenever
                    // speed falls below the best engine's rate, field 12 is raised until it
                    // catches up. The search stops on an over-budget design, when either counter
                    // passes 99, or after 1000 steps. armorCount only grows while defence stays
                    // below attack.
                    for(int step = 0; step < 1000; step++)
                    {
                        trial.setWeapons(weapon, weaponCount);
                        trial.setPart(0, armorCount);
                        if(trial.getRemaining() < 0)
                            break;
                        while(trial.getSpeed() < ItemData.engines[bestEngine].rate)
                        {
                            engineCount++;
                            trial.setPart(12, engineCount);
                            if(trial.getRemaining() < 0)
                                break;
                        }

                        // Only a strictly stronger layout replaces best, so on equal strength the
                        // layout found first is kept.
                        if(trial.getStrength() > best.getStrength())
                        {
                            best.parts = trial.parts;
                            best.weapons = trial.weapons;
                        }
                        weaponCount++;
                        // Armor grows only while defence stays below attack. With attack 30 and
                        // defence 25, armorCount rises; once defence reaches 30 it stays put while
                        // the weapon count keeps growing.
                        if(trial.getDefence() < trial.getAttack())
                            armorCount++;
                        if(weaponCount > 99 || armorCount > 99)
                            break;
                    }

                    weaponsTried++;
                } while(true);
                // The winning layout is copied into the slot's existing Ship, so the design keeps
                // its name.
                designs[slot].parts = best.parts;
                designs[slot].weapons = best.weapons;
            }

        }
    }
        // Artifact targets start at 255, so target 257 completes artifact 2. Its index is recorded
        // in installSlot.
        if(researchTarget >= 255 && researchTarget < 255 + ItemData.artifacts.length && ItemData.artifacts[researchTarget - 255].cost <= researchProgress)
        {
            addEvent(21, researchTarget - 255, "");
            int artifact = researchTarget - 255;
            if(hasArtifact(artifact))
                artifactMask ^= 1 << artifact;
            installSlot = researchTarget - 255;
            // Clearing the target and progress here stops the same artifact from completing twice.
            researchTarget = 0;
            researchProgress = 0;
        }
        // Each branch gains rates[i] * production / 100 per turn. With rate 20 and production 150
        // that is 30. At level 1 the cost is 10, so the branch rises to level 2 and its progress
        // drops to 0. Any excess is dropped, so a branch gains at most one level per turn.
        for(int i = 0; i < progress.length; i++)
        {
            progress[i] += (rates[i] * production) / 100;
            if(progress[i] >= getUpgradeCost(i))
            {
                addEvent(22, i, "");
                levels[i]++;
                progress[i] = 0;
            }
        }

    }

    // each decimal digit of the rate is the minimum level of one branch
    public final boolean meetsRequirements(ItemData tech)
    {
        // Digits are read from the right. The last digit is checked against levels[4], the next
        // one against levels[3], and so on. With rate 21, levels[4] must be at least 1, levels[3]
        // at least 2, and the other branches are unconstrained, because their digits are 0.
        int i = levels.length - 1;
        int j = tech.rate;
        for(; i >= 0; j /= 10)
        {
            if(levels[i] < j % 10)
                return false;
            i--;
        }

        return true;
    }

    /**
     * The cost is 10 * 3^(level - 1): 10 at level 1, 30 at level 2, 90 at level 3. It grows
     * threefold per level.
     */
    private int getUpgradeCost(int i)
    { int j = 1;
      for(int k = 1; k < levels[i]; k++)
        j *= 3;
      return j * 10;
    }

    /**
     * The percentage is integer and capped at 100. With level 3 (cost 90) and progress 45, it
     * gives 50. The zero guard only matters if the cost computation has overflowed to 0.
     */
    public final int getProgressPercent(int i)
    { int j = getUpgradeCost(i);
        if(j == 0)
            return 0;
        int k = (100 * progress[i]) / j;
        if(k > 100)
            k = 100;
        return k;
    }

    /**
     * j is the production, and the per-turn gain uses the same formula as advanceTurn. A zero gain
     * gives 999. Otherwise the remaining cost is divided by the gain and rounded up. With
     * production 100, rate 20, a cost of 30 and progress 5, the gain is 20 and 25 remain: 25 / 20
     * is 1, and since 20 < 25 the result is 2.
     */
    public final int estimateTurns(int i, int j)
    { int k;
        if((k = (j * rates[i]) / 100) == 0)
            return 999;
        int l;
        int turns;
        if((turns = (l = getUpgradeCost(i) - progress[i]) / k) <= 0)
            turns = 1;
        if(turns > 999)
            turns = 999;
        if(turns * k < l)
            turns++;
        return turns;
    }

    /**
     * The result starts from 0, so it stays 0 only if every level is 0 or below.
     */
    public final int getMaxLevel()
    { byte max = 0;
      for(int i = 0; i < levels.length; i++)
        if(max < levels[i])
            max = levels[i];

      return max;
    }

    /**
     * Palette indexes 0..5 map to fixed colour values, and any other index gives 0.
     */
    public final int getColor()
    { switch(colorIndex)
    { case 0:
        return 13843735;

      case 1:
        return 2642000;

      case 2:
        return 4743328;

      case 3:
        return 9465904;

      case 4:
        return 6834280;

      case 5:
        return 9761008;
    }
    return 0;
    }

    /**
     * An event reuses ItemData as a record. cost holds the event type, rate holds its numeric
     * argument, and name holds free text.
     */
    public final void addEvent(int i, int j, String s)
    { ItemData event;
    (event = new ItemData()).rate = j;
    event.cost = i;
    event.name = s;
    events.addElement(event);
    }

    /**
     * Drops every queued event; the indexes used by getEventType and describeEvent are valid only
     * until then.
     */
    public final void clearEvents()
    { events.removeAllElements();
    }

    public final int getEventCount()
    { return events.size();
    }

    /**
     * Returns the type stored in cost; an index out of range makes Vector.elementAt throw.
     */
    public final int getEventType(int i)
    { return ((ItemData)events.elementAt(i)).cost;
    }

    /**
     * Types below 20 look up a planet by the stored argument. 20 passes the technology index to
     * EconomyScreen.researchName, and 21 names an artifact. 22 shows a branch with its level after the
     * increment. 30 and 31 use the stored text. An index past the end or an unknown type gives an
     * empty string.
     */
    public final String describeEvent(int i)
    { String s;
      String separator;
      if(i >= events.size())
        return "";
      ItemData event = (ItemData)events.elementAt(i);
      Planet planet = null;
      // Only types below 20 resolve a planet, because for the other types rate holds something
      // other than a system id.
      if(event.cost < 20)
        planet = MainMidlet.gameEngine.systemById(event.rate);
      switch(event.cost)
      {
      case 1:
        s = String.valueOf(MainMidlet.getPref("news1"));
        separator = String.valueOf(" ");
        String text = String.valueOf(new StringBuffer().append(s).append(separator).append(planet.name).append(" "));
        return text;

      case 2:
        s = String.valueOf(MainMidlet.getPref("news2"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(planet.name).append(" "));

      case 3:
        s = String.valueOf(MainMidlet.getPref("colony"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(planet.name).append(" ").append(MainMidlet.getPref("news3")));

      case 4:
        s = String.valueOf(MainMidlet.getPref("colony_people"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(planet.name).append(" ").append(MainMidlet.getPref("news4")));

      case 5:
        s = String.valueOf(MainMidlet.getPref("in_colony"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(planet.name).append(" ").append(MainMidlet.getPref("news5")).append(" ").append(event.name));

      case 6:
        s = String.valueOf(MainMidlet.getPref("in_colony"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(planet.name).append(" ").append(MainMidlet.getPref("news6")).append(" ").append(event.name));

      case 7:
        s = String.valueOf(MainMidlet.getPref("news7"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(planet.name));

      case 8:
        s = String.valueOf(MainMidlet.getPref("news8"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(planet.name));

      case 9:
        s = String.valueOf(MainMidlet.getPref("news9"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(planet.name));

      case 10:
        s = String.valueOf(MainMidlet.getPref("our_colony"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(planet.name).append(" ").append(MainMidlet.getPref("news10")));

      case 11:
        s = String.valueOf(MainMidlet.getPref("news11"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(planet.name).append(" ").append(MainMidlet.getPref("news11_2")));

      case 20:
        // The second argument passed to researchName is always 0 here.
        String techName = EconomyScreen.researchName(event.rate, 0);
        s = String.valueOf(MainMidlet.getPref("news20"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(techName));

      case 21:
        s = String.valueOf(MainMidlet.getPref("news21"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(ItemData.artifacts[event.rate].description));

      case 22:
        s = String.valueOf(MainMidlet.getPref("news22"));
        separator = String.valueOf(". ");
        // levels[event.rate] is read when the text is built, so a branch that has risen again
        // since the event was queued shows its current level.
        return String.valueOf(new StringBuffer().append(s).append(separator).append(scienceNames[event.rate]).append(": ").append(levels[event.rate]).append(" ").append(MainMidlet.getPref("level")).append(". ").append(MainMidlet.getPref("news22_2")));

      case 30:
        s = String.valueOf(MainMidlet.getPref("ship_command"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(event.name).append(" ").append(MainMidlet.getPref("news30")));

      case 31:
        s = String.valueOf(MainMidlet.getPref("ship"));
        separator = String.valueOf(" ");
        return String.valueOf(new StringBuffer().append(s).append(separator).append(event.name).append(" ").append(MainMidlet.getPref("news31")));

      default:
          return "";
      }
    }

    /**
     * The bonus is the race's base bonus, plus 50 with special bonus 6, plus (average morale -
     * 550) / 10 over the player's colonies. An average morale of 650 adds 10.
     */
    public final int getDamageBonus()
    {
        int j = 0;
        int k = 0;
        int averageMorale;
        // With no systems list the average morale is 0, so the morale term is (0 - 550) / 10 =
        // -55.
        if(MainMidlet.gameEngine.systems == null)
            averageMorale = 0;
        else
        {
            for(int n = 0; n < MainMidlet.gameEngine.systems.size(); n++)
            {
                Planet planet;
                if((planet = (Planet)MainMidlet.gameEngine.systems.elementAt(n)).colony != null && planet.colony.owner == ownerId)
                {
                    j += planet.colony.morale;
                    k++;
                }
            }

            // A player with no colonies counts as average morale 550, which gives a morale term of
            // 0.
            averageMorale = k > 0 ? j / k : 550;
        }
        j = (averageMorale - 550) / 10;
        int bonus = baseBonus[race];
        if(hasSpecialTech(6))
            bonus += 50;
        return bonus + j;
    }

    /**
     * Reads fields in exactly the order save writes them, so any change to one must be made to the
     * other. It returns false on an IOException, which includes data too short for the layout.
     */
    public final boolean load(byte data[])
    { ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
      DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
      try
      {
        // The leading byte is the format marker that save writes as 1; its value is not checked.
        datainputstream.readByte();
        race = datainputstream.readByte();
        name = datainputstream.readUTF();
        money = datainputstream.readInt();
        tax = datainputstream.readInt();
        productionTaxShare = datainputstream.readInt();
        colorIndex = datainputstream.readInt();
        ownerId = datainputstream.readInt();
        cursorX = datainputstream.readInt();
        cursorY = datainputstream.readInt();
        income = datainputstream.readInt();
        rank = datainputstream.readInt();
        computerControlled = datainputstream.readBoolean();
        installSlot = datainputstream.readInt();
        for(int i = 0; i < levels.length; i++)
        {
            // Levels and rates are stored as single bytes, so only values that fit a byte survive
            // a round trip.
            levels[i] = datainputstream.readByte();
            rates[i] = datainputstream.readByte();
            progress[i] = datainputstream.readInt();
        }

        knownTechsLow = datainputstream.readInt();
        knownTechsHigh = datainputstream.readInt();
        researchTarget = datainputstream.readInt();
        researchProgress = datainputstream.readInt();
        researchShare = datainputstream.readInt();
        artifactMask = datainputstream.readInt();
        isPremium = datainputstream.readBoolean();
        wasNotified = datainputstream.readBoolean();
        for(int j = 0; j < 5; j++)
        {
            // Designs are created fresh and read as name, weapons, then parts, matching save.
            designs[j] = new Ship();
            designs[j].shipName = datainputstream.readUTF();
            designs[j].weapons = datainputstream.readInt();
            designs[j].parts = datainputstream.readInt();
        }

        // The sprite and icons depend on colorIndex, so they are rebuilt only after it has been
        // read.
        sprite = MainMidlet.gameEngine.portraitImages[colorIndex];
        datainputstream.close();
        bytearrayinputstream.close();
        buildPartIcons(colorIndex);
        return true;
    }
    catch(IOException ioexception)
     {
            return false;
        }
    }

    /**
     * Each call appends a new record with addRecord rather than overwriting, so the record layout
     * and its order are up to the caller. Any exception from the record store gives false.
     */
    public final boolean save(RecordStore recordstore)
    { try
    { ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
      DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
      try
      {
        // The first byte is the format marker that load reads and skips.
        dataoutputstream.writeByte(1);
        dataoutputstream.writeByte(race);
        dataoutputstream.writeUTF(name);
        dataoutputstream.writeInt(money);
        dataoutputstream.writeInt(tax);
        dataoutputstream.writeInt(productionTaxShare);
        dataoutputstream.writeInt(colorIndex);
        dataoutputstream.writeInt(ownerId);
        dataoutputstream.writeInt(cursorX);
        dataoutputstream.writeInt(cursorY);
        dataoutputstream.writeInt(income);
        dataoutputstream.writeInt(rank);
        dataoutputstream.writeBoolean(computerControlled);
        dataoutputstream.writeInt(installSlot);
        for(int i = 0; i < levels.length; i++)
        {
            dataoutputstream.writeByte(levels[i]);
            dataoutputstream.writeByte(rates[i]);
            dataoutputstream.writeInt(progress[i]);
        }

        dataoutputstream.writeInt(knownTechsLow);
        dataoutputstream.writeInt(knownTechsHigh);
        dataoutputstream.writeInt(researchTarget);
        dataoutputstream.writeInt(researchProgress);
        dataoutputstream.writeInt(researchShare);
        dataoutputstream.writeInt(artifactMask);
        dataoutputstream.writeBoolean(isPremium);
        dataoutputstream.writeBoolean(wasNotified);
        for(int j = 0; j < 5; j++)
        {
            // writeUTF needs a non-null name, so every design must have shipName set before save.
            dataoutputstream.writeUTF(designs[j].shipName);
            dataoutputstream.writeInt(designs[j].weapons);
            dataoutputstream.writeInt(designs[j].parts);
        }

        dataoutputstream.close();
        bytearrayoutputstream.close();
    }
    catch(IOException ioexception1) { }
      byte data[] = bytearrayoutputstream.toByteArray();
      recordstore.addRecord(data, 0, data.length);
      return true;
    }
    catch(Exception exception) { return false; }
    }

    /**
     * Score sums: population of owned colonies, their built buildings, known technologies and
     * all branch levels. It adds 1 plus stat 28 per owned fleet. Each owned colony with morale
     * above 550 adds (1100 - morale) / 55, so morale 880 adds 4 and morale 1100 adds 0.
     */
    public final int getTotalScore()
    {
      int score = 0;
      int subtotal;
      if(MainMidlet.gameEngine.systems == null)
        subtotal = 0;
      else
      {
        for(int n = 0; n < MainMidlet.gameEngine.systems.size(); n++)
        {
          Planet planet;
          if((planet = (Planet)MainMidlet.gameEngine.systems.elementAt(n)).colony != null && planet.colony.owner == ownerId)
              score += planet.colony.getPopulation();
        }

        subtotal = score;
      }
      score = 0 + subtotal;
      subtotal = 0;
      int built;
      if(MainMidlet.gameEngine.systems == null)
        built = 0;
      else
      {
        for(int n = 0; n < MainMidlet.gameEngine.systems.size(); n++)
        {
          Planet planet;
          if((planet = (Planet)MainMidlet.gameEngine.systems.elementAt(n)).colony != null && planet.colony.owner == ownerId)
          {
            built = 0;
            for(int building = 0; building < ItemData.buildings.length; building++)
              if(planet.colony.isBuilt(building))
                built++;

              subtotal = subtotal + built;
          }
        }

        built = subtotal;
      }
      score += built;
      countTechs();
      score += knownCount;
      int branch = 0;
      int sum;
      // The empty loop body sums all five branch levels into sum.
      for(sum = 0; branch < levels.length; sum += levels[branch++]);
      score += sum;
      sum = 0;
      if(MainMidlet.gameEngine.ships != null)
      {
        for(int n = 0; n < MainMidlet.gameEngine.ships.size(); n++)
        {
          MapShip ship = (MapShip)MainMidlet.gameEngine.ships.elementAt(n);
          // Only the low byte of ship.code is compared with ownerId, the same owner test used in
          // assignColonies and balanceFleets.
          if((byte)ship.code == ownerId)
            sum += 1 + ship.getPart(28);
        }

      }
      score += sum;
      sum = 0;
      if(MainMidlet.gameEngine.systems != null)
      for(int n = 0; n < MainMidlet.gameEngine.systems.size(); n++)
      {
        Planet planet;
        if((planet = (Planet)MainMidlet.gameEngine.systems.elementAt(n)).colony != null && planet.colony.owner == ownerId && planet.colony.morale > 550)
          sum += (1100 - planet.colony.morale) / 55;
      }

      score += sum;
      return score;
    }

    /**
     * Integer division truncates toward zero: 1500 gives "1K", -2500 gives "-2K", 1234567 gives
     * "1M", and anything beyond ±999,999,999 gives "G".
     */
    public static String formatNumber(int i)
    { String text;
      if(i >= -999 && i <= 999)
      {
        text = String.valueOf(String.valueOf(i));
        return text;
      }
      if(i >= -999999 && i <= 999999)
        return String.valueOf(new StringBuffer().append(i / 1000).append("K"));
      if(i >= -999999999 && i <= 999999999)
        return String.valueOf(new StringBuffer().append(i / 0xf4240).append("M"));
      else
        return String.valueOf(new StringBuffer().append(i / 1000000000).append("G"));
    }

    /**
     * For each of the player's stationary colonist fleets, an uncolonized planet under it is
     * settled. Otherwise the fleet is retargeted.
     */
    public final void assignColonies()
    { if(MainMidlet.gameEngine.ships != null)
      for(int i = 0; i < MainMidlet.gameEngine.ships.size(); i++)
      {
        MapShip ship = (MapShip)MainMidlet.gameEngine.ships.elementAt(i);
        if((byte)ship.code == ownerId && ship.isColonist() && !ship.isMoving())
        {
          // A position packs x in its low 16 bits and y in the bits shifted down by 16. Planet
          // coords and ship targets use the same packing, so they can be compared directly.
          int x = ship.position & 0xffff;
          Planet planet;
          if((planet = MainMidlet.gameEngine.systemAt(x, ship.position >> 16)) != null)
            if(planet.colony == null)
            {
              MainMidlet.gameEngine.colonize(this, planet);
              int j = ship.position & 0xffff;
              // After colonizing, the settled ships at that cell are removed through the engine.
              MainMidlet.gameEngine.removeSettledShipsAt(j, ship.position >> 16);
            } else
          {
            // the planet is taken: send the ship to the richest free planet in range
            int k = ship.position & 0xffff;
            int l = ship.position >> 16;
            // The search covers a square of radius getRange cells around the fleet. A planet is
            // skipped if any fleet targets it or sits on it. Only stats above 0 can win, and with
            // no candidate the fleet keeps its old target.
            int range = getRange(this);
            Planet best = null;
            int bestStats = 0;
            for(int dx = -range; dx <= range; dx++)
            {
              for(int dy = -range; dy <= range; dy++)
              {
                Planet candidate;
                if(MainMidlet.gameEngine.hasStarAt(k + dx, l + dy) && (candidate = MainMidlet.gameEngine.systemAt(k + dx, l + dy)) != null && candidate.colony == null)
                {
                  boolean taken = false;
                  if(MainMidlet.gameEngine.ships != null)
                  {
                    for(int n = 0; n < MainMidlet.gameEngine.ships.size(); n++)
                    {
                      MapShip other;
                      if((other = (MapShip)MainMidlet.gameEngine.ships.elementAt(n)).target == candidate.coords || other.position == candidate.coords)
                      {
                        taken = true;
                        break;
                      }
                    }

                  }
                  if(!taken && candidate.stats > bestStats)
                  {
                    best = candidate;
                    bestStats = candidate.stats;
                  }
                }
              }

            }

            if(best != null)
              ship.target = best.coords;
          }
        }
      }

    }

    /**
     * Six times the speed of a design initialized from the player. Callers use it as a grid
     * radius.
     */
    public static int getRange(Player2 player)
    { Ship colonist = new Ship();
      colonist.initFrom(player);
      // A speed of 2 gives a radius of 12 cells.
      return 6 * colonist.getSpeed();
    }

    /**
     * For each owned planet, stores a pressure in colony.threat. This is foreign strength near
     * the planet or heading for it, minus own strength on it or inbound, divided by the number of
     * own visible planets in range. colony.targeted marks planets that a foreign fleet targets. The
     * richest attack target found is left in sourceCell and targetCell for transferFleets.
     */
    public final void balanceFleets()
    { if(MainMidlet.gameEngine.ships == null)
        return;
      // ownPlanets is sized from the engine's count of owned systems, and is filled by the loop
      // over systems that follows.
      int i = MainMidlet.gameEngine.countSystemsOwned(this);
      if(i == 0)
        return;
      Planet ownPlanets[] = new Planet[i];
      int j = 0;
      int bestTargetStats = 0;
      // Both cells are cleared first, so transferFleets does nothing after a pass that finds no
      // target.
      sourceCell = null;
      targetCell = null;
      int range = getRange(this);
      for(int n = 0; n < MainMidlet.gameEngine.systems.size(); n++)
      {
        Planet planet;
        if((planet = (Planet)MainMidlet.gameEngine.systems.elementAt(n)).colony != null && planet.colony.owner == ownerId)
        {
          planet.colony.targeted = false;
          int pressure = 0;
          if(MainMidlet.gameEngine.ships != null)
          {
            for(int m = 0; m < MainMidlet.gameEngine.ships.size(); m++)
            {
              MapShip ship = (MapShip)MainMidlet.gameEngine.ships.elementAt(m);
              if((byte)ship.code != ownerId)
              {
                  int planetX = planet.coords & 0xffff;
                  int planetY = planet.coords >> 16;
                  int shipX = ship.position & 0xffff;
                  // foreign fleet inside the square around the planet
                  boolean inSquare = shipX > planetX - range && shipX < planetX + range && ship.position >> 16 > planetY - range && ship.position >> 16 < planetY + range;
                  if (inSquare || ship.target == planet.coords) {
                      pressure += ship.getStrength();
                      if (ship.target == planet.coords) {
                          planet.colony.targeted = true;
                          // Within this class militaryMode is only ever set to true, never cleared.
                          militaryMode = true;
                      }
                      // A foreign fleet that was counted skips the own-fleet checks, since those
                      // require the player's own owner code.
                      continue;
                  }
              }
              // Own strength counts against pressure in two cases: when it is stationary on the
              // planet, or when it is moving with the planet as its target.
              if((byte)ship.code == ownerId && ship.position == planet.coords && !ship.isMoving())
                  pressure -= ship.getStrength();
              else
              if((byte)ship.code == ownerId && ship.target == planet.coords && ship.isMoving())
                  pressure -= ship.getStrength();
            }

          }
          int planetX = planet.coords & 0xffff;
          int planetY = planet.coords >> 16;
          int ownNearby = 0;
          for(int dx = -range; dx <= range; dx++)
          {
            for(int dy = -range; dy <= range; dy++)
            {
              Planet neighbor;
              if(MainMidlet.gameEngine.hasStarAt(planetX + dx, planetY + dy) && (neighbor = MainMidlet.gameEngine.systemAt(planetX + dx, planetY + dy)) != null && neighbor.colony != null && neighbor.colony.owner == ownerId)
                ownNearby++;
            }

          }

          // Dividing by the number of own colonies in range spreads the pressure. For example,
          // pressure 90 with three own colonies nearby gives 30.
          if(ownNearby != 0)
            pressure /= ownNearby;
          planet.colony.threat = pressure;
          ownPlanets[j++] = planet;
          Planet bestEnemy = null;
          int bestFreeStats = 0;
          int bestEnemyStats = 0;
          for(int dx = -range; dx <= range; dx++)
          {
            for(int dy = -range; dy <= range; dy++)
            {
              if(MainMidlet.gameEngine.hasStarAt(planetX + dx, planetY + dy))
              {
                Planet neighbor;
                if((neighbor = MainMidlet.gameEngine.systemAt(planetX + dx, planetY + dy)) != null && neighbor.colony != null && neighbor.colony.owner != ownerId)
                {
                  if(neighbor.stats > bestEnemyStats)
                  {
                    bestEnemy = neighbor;
                    bestEnemyStats = neighbor.stats;
                  }
                } else
                if(neighbor != null && neighbor.colony == null && neighbor.stats > bestFreeStats)
                  bestFreeStats = neighbor.stats;
              }
            }

          }

          Planet target;
          target = null;
          // Race 1 always picks the richest enemy colony in range. Other races choose it only when
          // it has more stats than the richest free planet in range.
          if(race == 1)
            target = bestEnemy;
          else
          if(bestEnemyStats > bestFreeStats)
            target = bestEnemy;
          // Across all owned planets, the target with the most stats wins, along with the planet
          // it was found from.
          if(target != null && target.stats > bestTargetStats)
          {
            bestTargetStats = target.stats;
            sourceCell = planet;
            targetCell = target;
          }
        }
      }

      // threatened planets first, then by pressure
      for(j = 0; j < ownPlanets.length; j++)
      {
        for(int other = j + 1; other < ownPlanets.length; other++)
        {
          if(ownPlanets[j].colony.targeted != ownPlanets[other].colony.targeted)
          {
            if(!ownPlanets[j].colony.targeted)
            {
              Planet swap = ownPlanets[other];
              ownPlanets[other] = ownPlanets[j];
              ownPlanets[j] = swap;
            }
          } else
          if(ownPlanets[j].colony.threat < ownPlanets[other].colony.threat)
          {
            Planet swap = ownPlanets[other];
            ownPlanets[other] = ownPlanets[j];
            ownPlanets[j] = swap;
          }
        }

      }

      // Planets under positive threat draw fleets from the far end of the sorted list. There the
      // only donor examined is the first one with a stationary fleet.
      for(j = 0; j < ownPlanets.length; j++)
      {
        do
        {
          if(ownPlanets[j].colony.threat <= 0)
            break;
          boolean moved = false;
          for(int donor = ownPlanets.length - 1; donor > j; donor--)
          {
            MapShip fleet;
            if((fleet = findFleetAt(ownPlanets[donor])) == null)
              continue;
            // A fleet may leave a donor when the donor stays below zero without it. With donor
            // threat -30 and fleet strength 20, the sum is -10, so the fleet moves and the donor's
            // threat becomes -10.
            if(ownPlanets[donor].colony.threat + fleet.getStrength() < 0)
            {
              fleet.target = ownPlanets[j].coords;
              ownPlanets[j].colony.threat -= fleet.getStrength();
              ownPlanets[donor].colony.threat += fleet.getStrength();
              moved = true;
              break;
            }
            // A fleet also moves when the threatened planet's count from Planet.countSystemsOwned
            // is higher than the donor's.
            if(ownPlanets[j].countSystemsOwned(this) > ownPlanets[donor].countSystemsOwned(this))
            {
              fleet.target = ownPlanets[j].coords;
              ownPlanets[j].colony.threat -= fleet.getStrength();
              ownPlanets[donor].colony.threat += fleet.getStrength();
              moved = true;
              break;
            }
            // A donor that meets neither test ends the search for this planet on this round.
            break;
          }

          if(!moved)
            break;
        } while(true);
      }

      // Once a target exists, spare fleets are gathered at the source planet. A planet gives
      // fleets only while it is not targeted and each removal keeps its threat negative.
      if(sourceCell != null)
      {
        for(int n = 0; n < ownPlanets.length; n++)
        {
          if(ownPlanets[n].coords == sourceCell.coords)
            continue;
          for(int tries = 0; tries < 1000; tries++)
          {
            MapShip fleet;
            if((fleet = findFleetAt(ownPlanets[n])) == null || ownPlanets[n].colony.targeted || ownPlanets[n].colony.threat + fleet.getStrength() >= 0)
              break;
            fleet.target = sourceCell.coords;
            ownPlanets[n].colony.threat += fleet.getStrength();
          }

        }

      }
    }

    /**
     * Adds the strength of every ship on the planet's cell, whatever its owner.
     */
    private static int sumFleetsAt(Planet planet)
    { int i = 0;
      if(MainMidlet.gameEngine.ships != null)
      {
        for(int k = 0; k < MainMidlet.gameEngine.ships.size(); k++)
        {
          MapShip ship;
          if((ship = (MapShip)MainMidlet.gameEngine.ships.elementAt(k)).position == planet.coords)
            i += ship.getStrength();
        }

      }
      return i;
    }

    /**
     * i is the strength at the target, j the strength at the source. Race 1 attacks when the
     * source has at least 1.25 times the target's strength, other races at 1.5 times. With target
     * 40, race 1 needs 50 and the others need 60.
     */
    public final void transferFleets()
    { if(MainMidlet.gameEngine.ships == null || sourceCell == null || targetCell == null)
        return;
      int i = sumFleetsAt(targetCell);
      int j = sumFleetsAt(sourceCell);
      boolean attack = false;
      if(race == 1)
      {
        if(i + i / 4 <= j)
          attack = true;
      } else
      if(i + i / 2 <= j)
        attack = true;
      if(attack)
      {
        Player2 defender;
        if((defender = MainMidlet.gameEngine.findPlayer(targetCell.colony.owner)) == null)
          return;
        // The attack is dropped if the defender's size exceeds this player's by more than a
        // quarter, or if the source planet is itself targeted.
        if(defender.size > size + size / 4)
          attack = false;
        if(sourceCell.colony.targeted)
          attack = false;
      }
      if(attack)
      {
        Player2 defender;
        int sent = 0;
        MapShip fleet;
        for(; sent < 1000 && (fleet = findFleetAt(sourceCell)) != null; sent++)
        {
          fleet.target = targetCell.coords;
        }

        // Every stationary fleet at the source is sent, up to 1000. The defender gets event 11
        // with the target coords only when it is not computerControlled.
        if(sent > 0 && !(defender = MainMidlet.gameEngine.findPlayer(targetCell.colony.owner)).computerControlled)
          defender.addEvent(11, targetCell.coords, "");
      }
    }

    /**
     * Returns the first stationary ship among those on the planet's cell, or null. getShipAt is
     * indexed from 1, hence k + 1.
     */
    private static MapShip findFleetAt(Planet planet)
    { int i = MainMidlet.gameEngine.countShipsAt(planet.coords & '\uFFFF', planet.coords >> 16);
      for(int k = 0; k < i; k++)
      {
        MapShip ship;
        if((ship = MainMidlet.gameEngine.getShipAt(planet.coords & '\uFFFF', planet.coords >> 16, k + 1)) != null && !ship.isMoving())
          return ship;
      }

      return null;
    }
    /**
     * The branch names indexed by branch number; describeEvent reads them for type 22.
     */
    public static String scienceNames[];
    public static String speciesNames[];
    public PackedImage sprite = null;
    public int money;
    public byte race;
    public String name;
    public int tax;
    public int productionTaxShare;
    /**
     * colorIndex selects the portrait, the part icon frames and the colour from getColor.
     */
    private int colorIndex;
    public int ownerId;
    public int cursorX;
    public int cursorY;
    public int income;
    public int rank;
    /**
     * The three bonus tables are indexed by race 0..3, and each one is a percentage-style
     * adjustment.
     */
    private static final int baseBonus[] = {
        0, 50, -25, -25
    };
    private static final int productionBonus[] = {
        0, -25, -25, 50
    };
    private static final int scienceBonus[] = {
        0, -25, 50, -25
    };
    public boolean isPremium = false;
    public boolean wasNotified = false;
    /**
     * There are five design slots; save and load walk exactly five.
     */
    public Ship designs[] = new Ship[5];
    public boolean computerControlled;
    /**
     * levels, rates and progress share one index per research branch.
     */
    public byte levels[] = new byte[5];
    public byte rates[] = new byte[5];
    private int progress[] = new int[5];
    /**
     * Known technologies are bits: indexes 0..31 are in the low mask and 32 and up in the high
     * one.
     */
    public int knownTechsLow;
    public int knownTechsHigh;
    public int researchTarget;
    public int researchProgress;
    public int researchShare;
    private int artifactMask;
    private Vector events = null;
    /**
     * installSlot is -1 until an artifact finishes research, and then holds that artifact's index.
     */
    public int installSlot;
    /**
     * dirty is set when a technology completes; nothing in this class clears it.
     */
    public boolean dirty;
    public PackedImage partIcons[] = null;
    /**
     * size is compared between attacker and defender in transferFleets.
     */
    public int size = 0;
    /**
     * knownCount is valid only after countTechs.
     */
    private int knownCount = 0;
    public boolean militaryMode = false;
    /**
     * sourceCell and targetCell are written by balanceFleets and read by transferFleets.
     */
    private Planet sourceCell = null;
    private Planet targetCell = null;
    private int pendingCount = 0;
    public boolean ready = false;
    public boolean paused = false;
    public boolean defeated = false;
    public boolean victorious = false;
}
