/*
 * Models one star system on the map: its packed coordinates and type stats, which players have
 * explored it, and an optional colony whose yields, growth, morale and production it works out.
 * The yield getters read the stats bytes and add bonuses from the colony's buildings, artifacts
 * and the owner's special techs, and getCorruption then trims the owner-dependent totals according
 * to morale. advanceTurn spends the production stock, applies growth or starvation and then
 * morale. chooseProduction, chooseBestShip and assignWorkers decide what the colony builds and how
 * its people work, and drawInfo draws a colony panel. Shared game state is reached through
 * MainMidlet.gameEngine, and drawInfo, chooseProduction, chooseBestShip and assignWorkers all read
 * colony without checking it, so callers must make sure it is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Planet
{
  /**
   * Position in gameEngine.starNames, used to look up the default name.
   */
  public int index;
  /**
   * Planet type, stored as an absolute value; getTypeStats maps types 0..8 to stats and every
   * other type to 0.
   */
  public int size;
  /**
   * Packed base stats: capacity in bits 24..31, food in 16..23, industry in 8..15 and science in
   * 0..7.
   */
  public int stats;
  /**
   * One bit per player id, set by markExploredBy and tested by isExploredBy.
   */
  public int exploredFlags;
  public String name;
  // x in the low 16 bits, y in the high 16 bits
  public int coords;
  /**
   * Null for an uncolonised system; advanceTurn sets it back to null when the last population
   * level starves.
   */
  public Colony colony;
  /**
   * Cached by computeScore; chooseProduction reads it for uncolonised neighbours when it rates
   * building a colonist.
   */
  public int score;

  /**
   * Sets the name from starNames, or builds a fallback from the STAR pref and a random int when
   * the lookup fails or yields null.
   */
  public Planet( int index )
  {
    this.name = null;
    this.colony = null;
    this.score = 0;
    this.index = index;

    // Any exception in the lookup, such as an index past the end of starNames, is swallowed and
    // leaves name null for the fallback below.
    try
    {
      this.name = MainMidlet.gameEngine.starNames[this.index];
    }
    catch( Exception e )
    {
    }

    // Also covers an entry in starNames that is itself null.
    if( this.name == null )
    {
      this.name = String.valueOf( new StringBuffer( String.valueOf( MainMidlet.getPref(
        "STAR" ) ) ).append( " " ).append( MainMidlet.gameEngine.random.nextInt() ) );
    }
  }

  /**
   * Chains to the index constructor for the name, then sets type, position and stats with no
   * explorers.
   */
  public Planet( int size, int x, int y, int index )
  {
    this(index);
    this.size = Math.abs( size );
    // x takes the low 16 bits and y the high 16, so x must lie in 0..65535; a negative x would set
    // the high bits and corrupt y. Example: x=3, y=5 gives 3 | 327680 = 327683, which reads back
    // as 327683 & 0xffff = 3 and 327683 >> 16 = 5.
    this.coords = x | ( y << 16 );
    this.stats = getTypeStats(this.size);
    this.exploredFlags = 0;
  }

  /**
   * getCapacity is called here, so a colony's building, tech and artifact bonuses raise the cached
   * score.
   */
  public final void computeScore()
  {
    // Food counts twice. Example for type 7 with no colony: 20 * (5 + 5 + 5) = 300.
    this.score = getCapacity() * ( getFood() + getFood() + getScience() );
  }

  public final int countSystemsOwned( Player2 owner )
  {
    // The owner's colonies in the square of radius Player2.getRange around this planet.
    int radius = Player2.getRange( owner );
    int x = this.coords & 0xffff;
    int y = this.coords >> 16;
    int count = 0;
    for( int dx = -radius; dx <= radius; dx++ )
    {
      for( int dy = -radius; dy <= radius; dy++ )
      {
        Planet star;
        // hasStarAt is checked before systemAt on each cell. The centre cell is included, so this
        // planet counts when owner holds it. A radius of 2 checks 5 * 5 = 25 cells.
        if( MainMidlet.gameEngine.hasStarAt( x + dx, y + dy ) && ( star = MainMidlet.gameEngine.systemAt( x + dx, y + dy ) ) != null && star.colony != null && star.colony.owner == owner.ownerId )
        {
          count++;
        }
      }
    }
    return count;
  }

  public final boolean isExploredBy( int playerId )
  {
    // Java masks int shift counts to five bits, so player ids must stay within 0..31 to keep
    // separate bits.
    if( ( this.exploredFlags & ( 1 << playerId ) ) != 0 )
    {
      return true;
    }
    return false;
  }

  public final void markExploredBy( int playerId )
  {
    // ORing makes a repeated call harmless.
    this.exploredFlags |= 1 << playerId;
  }

  /**
   * Each of these three getters returns one raw byte of stats, with no colony bonuses.
   */
  public final int getFood()
  {
    return this.stats >> 16 & 0xff;
  }

  public final int getIndustry()
  {
    return this.stats >> 8 & 0xff;
  }

  public final int getScience()
  {
    return this.stats & 0xff;
  }

  public static boolean hasSpecialTech( int owner, int tech )
  {
    // Returns false when no player matches the owner id, so an unknown owner gets none of the tech
    // bonuses.
    Player2 player;
    
    if( ( player = MainMidlet.gameEngine.findPlayer( owner ) ) == null )
    {
      return false;
    }
    return player.hasSpecialTech(tech);
  }

  public final int getCapacity()
  {
    // The unsigned shift keeps a capacity above 127 from reading as negative.
    int result = this.stats >>> 24;
    
    if( this.colony == null )
    {
      return result;
    }
    
    // The flat bonuses are added first and artifact 7 doubles the sum. Example: type 7 (capacity
    // 20) with building 26 and tech 0 gives 27, and artifact 7 makes it 54.
    if( this.colony.isBuilt( 26 ) )
    {
      result += 2;
    }
    
    if( hasSpecialTech( this.colony.owner, 0 ) )
    {
      result += 5;
    }
    
    if( this.colony.hasArtifact(7))
    {
      result <<= 1;
    }
    return result;
  }

  public final int getTotalYield( Player2 owner )
  {
    // The food balance can be negative, so a starving colony lowers the total.
    return getFoodBalance() + getNetProduction( owner )
      + getScienceYield( owner ) + getTaxYield( owner );
  }

  public final int getFoodBalance()
  {
    if( this.colony == null )
    {
      return 0;
    }
    
    int foodPerFarmer = getFood();
    // The bonuses from buildings 0, 11, 18 and 27 are added per farmer, so they scale with the
    // farmer count.
    if( this.colony.isBuilt( 0))
    {
      foodPerFarmer++;
    }
    
    if( this.colony.isBuilt( 11 ) )
    {
      foodPerFarmer += 3;
    }
    
    if( this.colony.isBuilt( 18 ) )
    {
      foodPerFarmer++;
    }
    
    if( this.colony.isBuilt( 27 ) )
    {
      foodPerFarmer += 3;
    }
    
    // Example: food 4 with building 0 and 3 farmers gives 5 * 3 = 15 before the flat bonus.
    int food = this.colony.getFarmers() * foodPerFarmer;
    // The flat +5 is added before the doublings, so both doublings apply to it. Continuing the
    // example above: 15 + 5 = 20, building 21 gives 40 and tech 3 gives 80, and consumption is
    // taken off only after that.
    if( this.colony.isBuilt( 6 ) )
    {
      food += 5;
    }
    
    if( this.colony.isBuilt( 21 ) )
    {
      food <<= 1;
    }
    
    if( hasSpecialTech( this.colony.owner, 3 ) )
    {
      food <<= 1;
    }
    // Subtracting the food consumption makes this a balance. A negative value makes advanceTurn post
    // event 4 and getGrowthRate shrink the colony.
    return food - this.colony.getFoodConsumption();
  }

  /**
   * Returns a percentage from 0 to 100 that drops as morale rises. Morale above 400 gives 0.
   * Morale 1..400 gives (400 - morale) / 10, so 150 gives 25. Morale 0 or below gives 50 plus a
   * tenth of the shortfall, so -300 gives 80, and the cap of 100 is reached at -500. Needs colony
   * set.
   */
  private int getCorruption()
  {
    int corruption = 0;
    if( this.colony.morale > 0 && this.colony.morale <= 400 )
    {
      corruption = ( 400 - this.colony.morale ) / 10;
    }

    if( this.colony.morale <= 0 )
    {
      corruption = 50 + -this.colony.morale / 10;
    }

    if( corruption > 100 )
    {
      corruption = 100;
    }

    if( corruption < 0 )
    {
      corruption = 0;
    }
    return corruption;
  }

  public final int getGrowthRate()
  {
    int growth;
    if( this.colony == null )
    {
      return 0;
    }

    if( getFoodBalance() >= 0 )
    {
      int food;
      // Food counted toward growth is clamped to capacity, but the houses bonus below uses the
      // unclamped balance.
      if( ( food = getFoodBalance() ) > getCapacity() )
      {
        food = getCapacity();
      }

      // A colony at or above capacity stops growing, and the production 255 bonus below is skipped as
      // well.
      if( this.colony.getPopulation() >= getCapacity() )
      {
        growth = 0;
      }
      else 
      {
      // Normal growth is capacity times food. Example: capacity 12 and food 5 give 60, morale 50
      // cuts it to just 5, and morale 0 or below gives 0.
      growth = getCapacity() * food;

      if( this.colony.morale <= 100 )
        growth = food;
      if( this.colony.morale <= 0 )
        growth = 0;

      // Only while the colony is set to grow population (code 255): 4 * net production * food
      // balance is added, which can easily exceed the 1000 cap.
      if( this.colony.production == Colony.B_HOUSES )
        growth += 4 * getNetProduction( MainMidlet.gameEngine.findPlayer( this.colony.owner ) ) * getFoodBalance();

      // Tech 5 adds a quarter, after the morale cuts and the houses bonus.
      if( hasSpecialTech( this.colony.owner, 5 ) )
      {
        growth += growth / 4;
      }

      // Artifact 4 overrides everything and gives a full level every turn.
      if( this.colony.hasArtifact(4))
      {
        growth = 1000;
      }
      }
    }
    else
    {
      // A deficit lowers growthProgress by 50 per missing food unit with no lower bound. Only the
      // upper cap of 1000 applies.
      growth = 50 * getFoodBalance();
    }
    if( growth > 1000 )
    {
      growth = 1000;
    }
    return growth;
  }

  /**
   * Gross production before the owner.productionTaxShare and corruption are taken. Callers must
   * make sure colony is set.
   */
  private int getBaseProduction( Player2 owner )
  {
    int industryPerWorker = getIndustry();
    if( this.colony.isBuilt( 1 ) )
      industryPerWorker += 2;

    if( this.colony.isBuilt( 12 ) )
      industryPerWorker += 3;

    if( this.colony.isBuilt( 18 ) )
      industryPerWorker++;

    if( this.colony.isBuilt( 27 ) )
      industryPerWorker += 3;

    // The per-worker bonuses from buildings 1, 12, 18 and 27 scale with workers. The flat +20 and
    // +100 come next, and both doublings apply to them.
    int yield = this.colony.getWorkers() * industryPerWorker;

    if( this.colony.isBuilt( 7 ) )
      yield += 20;
    if( this.colony.isBuilt( 19 ) )
      yield += 100;
    if( this.colony.isBuilt( 21 ) )
      yield <<= 1;
    if( hasSpecialTech( this.colony.owner, 3 ) )
      yield <<= 1;
    // getProductionBonus is a percentage bonus. Example: industry 3, 4 workers and building 21 give 24, and getProductionBonus
    // 25 brings it to 30.
    return yield + owner.getProductionBonus() * yield / 100;
  }

  public final int getNetProduction( Player2 owner )
  {
    if( this.colony == null )
    {
      return 0;
    }

    // base is computed once here and reused, so building and tech bonuses are counted once.
    int base = getBaseProduction( owner );
    // The share that owner.productionTaxShare removes here is the same amount getTaxYield adds back, so it
    // moves value from production into tax. Example: base 30, share 20 and corruption 30 give
    // 30-6=24, then 24-7=17.
    int total = base - base * owner.productionTaxShare / 100;
    return total - total * getCorruption() / 100;
  }

  public final int getScienceYield( Player2 owner )
  {
    if( this.colony == null )
    {
      return 0;
    }

    // Building 28 adds both +1 per scientist and a flat +100 below.
    int sciencePerScientist = getScience();
    if( this.colony.isBuilt( 2 ) )
      sciencePerScientist += 2;

    if( this.colony.isBuilt( 13 ) )
      sciencePerScientist += 3;

    if( this.colony.isBuilt( 20 ) )
      sciencePerScientist += 5;

    if( this.colony.isBuilt( 27 ))
      sciencePerScientist += 3;

    if( this.colony.isBuilt( 28 ))
      sciencePerScientist++;

    int yield = this.colony.getScientists() * sciencePerScientist;

    // Example: science 3 with building 2 and 4 scientists gives 20, building 8 gives 40, building
    // 21 doubles it to 80 and tech 1 adds half for 120. The owner's bonus and corruption are
    // applied afterwards.
    if( this.colony.isBuilt( 8 ) )
      yield += 20;

    if( this.colony.isBuilt( 28 ))
      yield += 100;

    if( this.colony.hasArtifact(1) )
    {
      yield += 25;
    }

    if( this.colony.isBuilt( 21 ) )
      yield <<= 1;

    if( hasSpecialTech( this.colony.owner, 1 ) )
    {
      yield += yield / 2;
    }

    // Unlike getNetProduction, no productionTaxShare is taken from science.
    int total = yield + owner.getScienceBonus() * yield / 100;
    return total - total * getCorruption() / 100;
  }

  public final int getTaxYield( Player2 owner )
  {
    if( this.colony == null )
    {
      return 0;
    }

    // The tax rate scales with population, plus the share taken from gross production. Example:
    // tax 30 with population 6 gives 18, and base production 30 at a share of 20 adds 6 for 24.
    int tax = 0 + owner.tax * this.colony.getPopulation() / 10
      + getBaseProduction( owner ) * owner.productionTaxShare / 100;

    // Only while the colony produces nothing (code 511), half the net production is turned into
    // tax.
    if( this.colony.production == Colony.B_COMMODITIES )
      tax += getNetProduction( owner ) / 2;
    if( this.colony.hasArtifact(0))
      tax += 25;
    // Buildings 3, 9 and 13 compound in this order. Continuing the example: 24 becomes 36, then
    // 72, then 144.
    if( this.colony.isBuilt( 3))
      tax += tax / 2;
    if( this.colony.isBuilt( 9))
      tax = 2 * tax;
    if( this.colony.isBuilt( 13))
      tax = 2 * tax;

    if( this.colony.isBuilt( 14))
    {
      // This is added after the multipliers, so this quarter share is not doubled. Adding the
      // food consumption back undoes the subtraction in getFoodBalance.
      tax += ( getFoodBalance() + this.colony.getFoodConsumption() ) / 4
        + getNetProduction( owner ) / 4;
    }
    
    // Tech 1 adds half after building 14's share, and corruption is applied last.
    if( hasSpecialTech( this.colony.owner, 1))
    {
      tax += tax / 2;
    }
    return tax - tax * getCorruption() / 100;
  }

  private int getMoraleDelta( Player2 owner )
  {
    if( this.colony == null )
    {
      return 0;
    }

    // Morale gain starts at the population and grows with idle people below. assignWorkers stops
    // assigning when this turns negative, so the idle people keep their bonus.
    int morale = 0 + this.colony.getPopulation();
    // With owner.tax at 0, base morale is four times the population instead of one.
    if( owner.tax == 0 )
    {
      morale += this.colony.getPopulation() * 3;
    }
    
    // Each free person adds 3 before the multipliers. The building and tech multipliers then
    // compound, so buildings 15 and 29 together multiply it by 8.
    int delta = morale + this.colony.getFreePeople() * 3;

    if( this.colony.isBuilt( 4))
      delta += delta / 2;
    if( this.colony.isBuilt( 15 ) )
      delta = 2 * delta;
    
    if( this.colony.isBuilt( 29 ))
      delta = 4 * delta;
    
    if( hasSpecialTech( this.colony.owner, 7 ) )
    {
      delta = 4 * delta;
    }
    
    // The penalty is the population times the rate, divided by 10 below 20, by 7 at 20, by 6 at 30 or 40
    // and by 5 at 50. Any other rate takes none. Example: population 6 at rate 30 loses 30.
    if( owner.tax < 20 )
    {
      delta -= this.colony.getPopulation() * owner.tax / 10;
    }
    
    if( owner.tax == 20 )
    {
      delta -= this.colony.getPopulation() * owner.tax / 7;
    }
    
    if( ( owner.tax == 30 ) || ( owner.tax == 40 ) )
    {
      delta -= this.colony.getPopulation() * owner.tax / 6;
    }
    
    if( owner.tax == 50 )
    {
      delta -= this.colony.getPopulation() * owner.tax / 5;
    }
    
    // A food deficit costs ten times the deficit per population level. Example: balance -2 with
    // population 6 costs 120.
    if( getFoodBalance() < 0 )
    {
      delta += getFoodBalance() * this.colony.getPopulation() * 10;
    }
    
    // A colony exactly at capacity loses its capacity in morale. One above capacity does not.
    if( getCapacity() == this.colony.getPopulation() )
    {
      delta -= getCapacity();
    }

    // Only a negative delta is offset by 3 per ship that countShipsAt finds at this planet's
    // coordinates, and the result is clamped at 0, so ships can cancel a loss but never make a
    // gain.
    if( delta < 0 )
    {
      int x = this.coords & 0xffff;
      if( ( delta += MainMidlet.gameEngine.countShipsAt( x, this.coords >> 16 ) * 3 ) > 0 )
      {
        delta = 0;
      }
    }
    return delta;
  }

  /**
   * Sums the rate of every built building, using the same index order as isBuilt.
   */
  public final int getSupportCost()
  {
    if( this.colony == null )
    {
      return 0;
    }

    int cost = 0;
    for( int index = 0; index < ItemData.buildings.length; index++ )
    {
      if( this.colony.isBuilt( index ) )
        cost += ItemData.buildings[index].rate;
    }
    return cost;
  }

  public final int getCommandPoints()
  {
    if( this.colony == null )
    {
      return 0;
    }

    // A colony gives 10 points, or 30 with building 5. An uncolonised system gives none.
    int points = 10;
    if( this.colony.isBuilt(5))
    {
      points = 30;
    }
    return points;
  }

  /**
   * Draws label and value on the same y, the value starting at valueX.
   */
  private static void drawRow( Graphics graphics, String label,
    String value, int x, int y, int valueX )
  {
    MainMidlet.drawText( 1, graphics, label, x, y, 0 );
    MainMidlet.drawText( 1, graphics, value, valueX, y, 0 );
  }

  /**
   * Scrolls by row * 7 pixels and returns true as soon as lineY reaches limit, meaning the panel
   * was cut off. It returns false only after the corruption row is drawn. detailed picks the full
   * building names and labels and widens the left margin.
   */
  public final boolean drawInfo( Graphics graphics, int row, int y, int width,
    int limit, boolean detailed )
  {
    int lineY = -row * 7;
    int labelX = 15;

    if( !detailed )
    {
      labelX = 5;
    }

    // The population line is drawn only when limit is at most 70.
    if( limit <= 70 )
    {
      lineY += 3;
      // 43 and 45 are the character codes for '+' and '-', used as the growth sign, with the
      // magnitude printed through Math.abs.
      int sign = 43;
      if( getGrowthRate() < 0 )
      {
        sign = 45;
      }

      String progressText;
      // Pads growthProgress to three digits, so population 4 with growthProgress 37 and growth 12
      // shows "4.037(+12)".
      for( progressText = "".concat(String
        .valueOf( this.colony.growthProgress ) ); progressText.length() < 3; progressText = "0"
        .concat( String.valueOf( progressText ) ) ) {
      }

      String popText = String.valueOf( new StringBuffer( String
        .valueOf( ( new StringBuffer( String.valueOf( this.colony.getPopulation() ) ) )
        .append( "." ).append( progressText ).append( "(" ).append( (char)sign )
        .append( Math.abs( getGrowthRate() ) ).append( ")" ) ) ) );

      drawRow( graphics, String.valueOf( MainMidlet.getPref("pop"))
        .concat( ":" ), popText, 20, lineY, 45 );
      lineY += 4;
      if( lineY >= limit )
      {
        return true;
      }
    }

    graphics.setColor( 4573456 );
    graphics.setStrokeStyle( 1 );
    lineY += 5;
    // The divider runs from x=20 to width+10, matching the right edge used by every divider.
    graphics.drawLine( 20, lineY, 15 + width - 5, lineY );
    lineY += 3;
    
    MainMidlet.drawText( 1, graphics, MainMidlet.getPref("stroenie"), labelX + 15, lineY, 0 );
    MainMidlet.drawText( 1, graphics, MainMidlet.getPref("support"), width + 15 - 50 - labelX,
      lineY, 0 );
    
    lineY += 7;
    graphics.drawLine( 20, lineY, 15 + width - 5, lineY );
    lineY += 3;
    // Set to 1 once any built building has been listed, so the empty text is shown only when none
    // is built.
    int hasItems = 0;

    for( int index = 0; index < ItemData.buildings.length; index++ )
    {
      if( this.colony.isBuilt( index ) )
      {
        if( detailed )
        {
          // Each built building takes a 7-pixel row: its name in detailed mode, otherwise its
          // label, with its support rate right-aligned.
          drawRow( graphics, ItemData.buildings[index].name,
            "".concat( String.valueOf( ItemData.buildings[index].rate ) ),
            20, lineY, 15 + width - 20 - labelX );
        }
        else
        {
          drawRow( graphics, ItemData.buildings[index].label,
            "".concat( String.valueOf( ItemData.buildings[index].rate ) ),
            20, lineY, 15 + width - 20 - labelX );
        }

        lineY += 7;
        if( lineY >= limit )
        {
          return true;
        }
        hasItems = 1;
      }
    }

    if( hasItems == 0 )
    {
      MainMidlet.drawText( 1, graphics, MainMidlet.getPref("empty"), 15 + width / 2, lineY, 1 );
      lineY += 7;
      if( lineY >= limit )
      {
        return true;
      }
    }

    graphics.drawLine( 20, lineY, 15 + width - 5, lineY );
    lineY += 3;
    if( lineY >= limit )
    {
      return true;
    }

    if( detailed )
    {
      drawRow( graphics, String.valueOf( MainMidlet.getPref(
        "support_money" ) ).concat( ":" ),
        "".concat( String.valueOf( getSupportCost() ) ), 20, lineY,
        15 + width - 20 - labelX );
    }
    else
    {
      drawRow( graphics, String.valueOf( MainMidlet.getPref( "total" ) )
        .concat( ":" ), "".concat( String.valueOf( getSupportCost() ) ), 20,
        lineY, 15 + width - 20 - labelX );
    }

    // Advancing by 14 leaves a blank row under the support total.
    lineY += 14;
    if( lineY >= limit )
    {
      return true;
    }

    if( detailed )
    {
      // Shows current morale with, in brackets, the delta computed for gameEngine.player rather
      // than for the colony's owner.
      drawRow( graphics, String.valueOf( MainMidlet.getPref(
        "morale_score" ) ).concat( ":" ),
        String.valueOf( new StringBuffer( "" ).append( this.colony.morale ).append( "(" )
        .append( getMoraleDelta( MainMidlet.gameEngine.player ) ).append( ")" ) ), 20, lineY,
        15 + width - 20 - labelX );
    }
    else
    {
      drawRow( graphics, String.valueOf( MainMidlet.getPref( "morale" ) )
        .concat( ":" ), String.valueOf( new StringBuffer( "" ).append(
        this.colony.morale).append("(")
        .append( getMoraleDelta(MainMidlet.gameEngine.player ) ).append( ")" ) ), 20, lineY,
        15 + width - 20 - labelX - 15 );
    }

    lineY += 7;
    if( lineY >= limit )
    {
      return true;
    }

    if( detailed )
    {
      drawRow( graphics, String.valueOf( MainMidlet.getPref(
        "command_poins" ) ).concat( ":" ),
        "".concat( String.valueOf( getCommandPoints() ) ),
        20, lineY, 15 + width - 20 - labelX );
    }
    else
    {
      drawRow( graphics, String.valueOf( MainMidlet.getPref(
        "cmd_poins" ) ).concat( ":" ),
        "".concat( String.valueOf( getCommandPoints() ) ),
        20, lineY, 15 + width - 20 - labelX );
    }

    lineY += 7;
    if( lineY >= limit )
    {
      return true;
    }

    // Last row, so reaching the return below means the whole panel fit.
    drawRow( graphics, String.valueOf( MainMidlet.getPref( "corruption" ) )
      .concat( ":" ),
      String.valueOf( new StringBuffer( "" ).append( getCorruption() )
      .append( "%" ) ), 20, lineY, 15 + width - 20 - labelX );
    return false;
  }

  /**
   * Runs one turn for the colony in a fixed order: production stock and at most one completion,
   * growth or starvation, then morale. It does nothing without a colony or when the owner id has
   * no player.
   */
  public final void advanceTurn()
  {
    if( this.colony == null )
    {
      return;
    }

    Player2 player;
    if( ( player = MainMidlet.gameEngine.findPlayer( this.colony.owner ) ) == null )
    {
      return;
    }

    if( ( this.colony.production != Colony.B_HOUSES )
      && ( this.colony.production != Colony.B_COMMODITIES ) )
    {
      // Stock grows only while an item is in production, so codes 255 and 511 skip it. At most one
      // item completes per turn, because each completion resets production to 511.
      this.colony.stock += getNetProduction( player );

      // A colonist costs 100 stock and spawns a starter ship at this planet. Any surplus stays in
      // stock.
      if( this.colony.production == Colony.B_COLONIST )
      {
        if( 100 <= this.colony.stock )
        {
          this.colony.stock -= 100;
          
          int x = this.coords & 0xffff;
          
          MainMidlet.gameEngine.addStarterShip( player, x, this.coords >> 16 );
          this.colony.production = Colony.B_COMMODITIES;
          player.addEvent( 5, this.coords, MainMidlet
            .getPref("colonist"));
        }
      }

      // Codes from 4095 up index player.designs after removing the offset. The ship is paid for
      // only when stock covers its getPrice.
      if( this.colony.production >= 4095 )
      {
        if( player.designs[this.colony.production - 4095]
          .getPrice( player.ownerId ) <= this.colony.stock )
        {
          this.colony.stock -= player.designs[this.colony.production - 4095]
            .getPrice( player.ownerId );

          int shipIndex = this.colony.production - 4095;
          
          int x = this.coords & 0xffff;
          
          // Building 22 is passed to addShip as its last argument.
          MainMidlet.gameEngine.addShip( player, shipIndex, x, this.coords >> 16,
          this.colony.isBuilt( 22 ) );

          // The event reads the ship name through production, so it has to run before production is
          // reset to 511 on the next line.
          player.addEvent( 5, this.coords,
          player.designs[this.colony.production - 4095].shipName );
          this.colony.production = Colony.B_COMMODITIES;
        }
      }

      // Codes below 255 are building indexes into ItemData.buildings. After a colonist or ship
      // completes, production is 511 and this check fails.
      if( ( this.colony.production < 255 )
      && ( ItemData.buildings[this.colony.production].cost <= this.colony.stock ) )
      {
        this.colony.stock -= ItemData.buildings[this.colony.production].cost;
        // The building name is looked up through production, which is reset to 511 only at the end of
        // this block.
        player.addEvent( 6,this.coords, 
          ItemData.buildings[this.colony.production].name );
        
        // Building 23 is never marked built, so it can be built again. Each one adds a level up
        // to capacity and costs 100 morale.
        if( this.colony.production == 23 )
        {
          boolean notCapped = this.colony.getPopulation() < getCapacity();
          if(notCapped)
          {
          this.colony.setPopulation( this.colony.getPopulation() + 1 );
          }
        this.colony.morale -= 100;
        }

        else
        {
        this.colony.markBuilt( this.colony.production );
        }
        
        this.colony.production = Colony.B_COMMODITIES;
      }
    }

    // getGrowthRate runs after any completion, so a population level from building 23 counts here.
    this.colony.growthProgress += getGrowthRate();
    // Event 4 is posted every turn the colony runs a food deficit, whether or not it loses a
    // level.
    if( getFoodBalance() < 0 )
    {
      player.addEvent( 4, this.coords, "" );
    }

    // Growth is capped at 1000 per turn, so at most one level is gained here. A food deficit worse
    // than 20 gives a loss beyond 1000, which can leave growthProgress negative into the next turn.
    if( this.colony.growthProgress >= 1000 )
    {
      this.colony.setPopulation( this.colony.getPopulation() + 1 );
      this.colony.growthProgress -= 1000;
      player.addEvent( 1, this.coords, "" );
    }

    // A colony at population 1 or less is removed with event 3, and the return skips the morale
    // update.
    if( this.colony.growthProgress < 0 )
    {
      if( this.colony.getPopulation() <= 1 )
      {
        player.addEvent( 3, this.coords, "" );
        this.colony = null;
        return;
      }

      this.colony.setPopulation( this.colony.getPopulation() - 1 );
      // When the smaller population no longer covers the assigned jobs, one scientist is dropped
      // first, then a worker, then a farmer.
      if( this.colony.getFreePeople() < 0 )
      {
        if(this.colony.getScientists() > 0)
        {
        this.colony.setScientists( this.colony.getScientists() - 1 );
        }
        else if( this.colony.getWorkers() > 0 )
        {
        this.colony.setWorkers( this.colony.getWorkers() - 1 );
        }
        else if( this.colony.getFarmers() > 0 )
        {
        this.colony.setFarmers( this.colony.getFarmers() - 1 );
        }
      }

      // Losing a level costs 200 morale and adds 1000 to growthProgress, so a deficit of at most
      // 1000 ends in 0..999.
      this.colony.morale -= 200;
      this.colony.growthProgress += 1000;
      player.addEvent( 2, this.coords, "" );
    }

    // The delta is applied only below 1100 and is not clamped, so morale 1000 with delta 300
    // reaches 1300. From then on no delta, even a negative one, is applied until something else
    // lowers morale. Artifact 6 pins it at exactly 1100.
    if( this.colony.morale < 1100 )
    {
      this.colony.morale += getMoraleDelta( player );
      if( this.colony.hasArtifact(6))
      {
        this.colony.morale = 1100;
      }
    }
  }

  /**
   * Counts buildings that are not built, whose requiredTech the owner has, and whose priority
   * matches. Building 23 is never marked built, so it keeps counting once its tech is known.
   */
  private int countAvailableSlots( Player2 owner, int priority )
  {
    int count = 0;
    
    for( int i = 0; i < ItemData.buildings.length; i++ )
    {
      if( ( !this.colony.isBuilt( i ) )
        && ( owner.hasTechBit( ItemData.buildings[i].requiredTech ) )
        && ( ItemData.buildings[i].priority == priority ) )
      {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the lowest index meeting the same conditions as countAvailableSlots, or -1 when none
   * does.
   */
  private int findAvailableSlot( Player2 owner, int priority )
  {
    for( int i = 0; i < ItemData.buildings.length; i++ )
    {
      if( ( !this.colony.isBuilt( i ) )
        && ( owner.hasTechBit( ItemData.buildings[i].requiredTech ) )
        && ( ItemData.buildings[i].priority == priority ) )
      {
        return i;
      }
    }

    return -1;
  }

  /**
   * Returns a design index without the 4095 offset. It returns 0 when net production is not
   * positive or when no design qualifies.
   */
  public final int chooseBestShip()
  {
    Player2 player = MainMidlet.gameEngine.findPlayer( this.colony.owner );
    int net;
    if( ( net = getNetProduction( player ) ) <= 0 )
    {
      return 0;
    }

    int best = 0;
    int bestIndex = 0;
    // Ships must finish within 15 turns, or within 99 when no building of priority 0..5 is
    // available.
    int maxTurns = 15;

    int available = 0;
    
    for( int priority = 0; priority < 6; priority++ )
    {
      available += countAvailableSlots( player, priority );
    }
    if( available == 0 )
    {
      maxTurns = 99;
    }

    // Designs are scanned from the last one down and the compare is strict, so on a tie the higher
    // index wins.
    for( int idx = player.designs.length - 1; idx >= 0; idx-- )
    {
      int turns;
      // Designs whose getTurnsLeft returns 0 or more than maxTurns are skipped.
      if( ( turns = this.colony.getTurnsLeft( idx + 4095, net ) ) == 0
        || !( maxTurns >= turns ) )
      {
        continue;
      }

      int value;
      // The value is strength per turn scaled by 100. Example: strength 12 over 4 turns gives 300.
      if( ( value = 100 * player.designs[idx].getStrength() / turns ) > best )
      {
        best = value;
        bestIndex = idx;
      }
    }
    return bestIndex;
  }

  // Production codes: below 255 a building index, 255 population growth,
  // 511 nothing, 767 a colonist, 4095 and up a ship index offset by 4095.
  public final void chooseProduction()
  {
    Player2 player = MainMidlet.gameEngine.findPlayer( this.colony.owner );

    int net = getNetProduction( player );
    int balance = MainMidlet.gameEngine.netIncome( player );

    // Counts players whose size is larger than this player's. factor is that count plus one, and
    // it scales the priority 1 score and, through diff, the ship score.
    int rivals = 0;
    for( int playerIndex = 0; playerIndex < MainMidlet.gameEngine.players.size(); playerIndex++ )
    {
      Player2 other;
      if( ( ( other = (Player2)MainMidlet.gameEngine.players.elementAt( playerIndex ) ).ownerId != player.ownerId )
        && ( other.size > player.size ) )
      {
        rivals++;
      }
    }

    int factor = rivals > 0 ? rivals + 1 : 1;
    // Score slots: 0..5 are building priorities, 6 population growth, 7 idle, 8 colonist and 9
    // ship.
    int[] scores = new int[10];
    for( int slot = 0; slot < 6; slot++ )
    {
      int amount;
      int score;
      if( ( amount = countAvailableSlots( player, slot ) ) == 0 )
      {
        score = 0;
      }
      else 
      {
      switch( slot )
      {
        case 3:
          // The farm score rises with farmers and with poorer base food. Example: one slot, 3
          // farmers and food 4 give 9, and wasNotified doubles that.
          amount = amount * this.colony.getFarmers() * ( 7 - getFood() );
          if( player.wasNotified )
          {
            amount <<= 1;
          }
          break;
          
        case 0: 
          if( player.race == 3 )
          {
            amount <<= 1;
          }
          // Example: one slot with industry 3 gives 2 * 4 = 8, and race 3 doubles the slot count
          // first, giving 16.
          amount = ( amount << 1 ) * ( 7 - getIndustry() );
          break;
            
        case 2: 
          if( player.race == 2 )
          {
            amount <<= 1;
          }
          amount *= 7 - getScience();
          break;
          
        case 1:
          if( player.race == 1 )
          {
            amount <<= 1;
          }
          
          amount *= factor;
          break;
          
        case 4:
          // The integer division gives 0 for morale from 661 to 1100, 1 from 221 to 660 and 2 from
          // -219 to 220, so only low morale scores here.
          amount = ( amount << 1 ) * ( ( 1100 - this.colony.morale ) / 440 );
          break;
            
        case 5: 
          // A balance of exactly zero doubles the score. A negative balance multiplies it by the
          // deficit plus 3, so -2 gives times 5.
          if( balance == 0 )
          {
            amount <<= 1;
          }
          
          if( balance < 0 )
          {
            amount *= -balance + 3;
          }
          break;
        }

          int found;
          // Adds 30 minus the turns left for the first available building of this priority, so
          // quicker builds score higher.
          score = ( found = findAvailableSlot( player, slot ) )
            == -1 ? 0 : amount + ( 30 - this.colony.getTurnsLeft( found,
            net ) );
      }
      scores[slot] = score;
    }

    // Room left under capacity, scaled by getMultiplier and doubled when wasNotified.
    scores[6] = ( getCapacity() - this.colony.getPopulation() )
      * player.getMultiplier();

    if( player.wasNotified )
    {
      scores[6] <<= 1;
    }

    if( balance < 0 )
    {
      // The idle score grows with a negative income, so a deficit favours producing nothing, which
      // feeds getTaxYield's commodities bonus.
      scores[7] = -balance;
    }
    else
    {
      scores[7] = 1;
    }

    int x = this.coords & 0xffff;
    int y = this.coords >> 16;
    int range = Player2.getRange( player );
    int visible = 0;
    int total = 0;

    // Averages score/3 over visible uncolonised systems in a square of side 2*range+1. A negative
    // range gives no cells and avg 0. Non-premium players get half.
    for( int dx = -range; dx <= range; dx++ )
      for( int dy = -range; dy <= range; dy++ )
      {
        Planet other;
        if( !MainMidlet.gameEngine.hasStarAt( x + dx, y + dy ) || ( other = MainMidlet.
          gameEngine.systemAt( x + dx, y + dy ) ) == null
          || other.colony != null )
        {
          continue; 
        }

        total += other.score / 3;
        visible++;
      }

    int avg;
    if( visible == 0 )
    {
      avg = 0;
    }
    else
    {
      int value;
      if( player.isPremium )
      {
        value = total / visible;
      }
      else
      {
        value = total / ( visible << 1 );
      }
      
      avg = value;
    }

    // The colonist score is the neighbourhood average scaled by getMultiplier, plus 30 minus the
    // turns a colonist takes.
    scores[8] = avg * player.getMultiplier();
    scores[8] += 30 - this.colony.getTurnsLeft( Colony.B_COLONIST, net );

    int baseScore = scores[8];
    int fleetCount = 0;
    
    if( MainMidlet.gameEngine.ships != null )
    {
      for( int shipIndex = 0; shipIndex < MainMidlet.gameEngine.ships.size(); shipIndex++ )
      {
        MapShip fleet = (MapShip)MainMidlet.gameEngine.ships.elementAt( shipIndex );
        // The low byte of code, read as a signed byte, is compared with ownerId.
        if( ( (byte)fleet.code == player.ownerId ) && ( fleet.isColonist() ) )
        {
          fleetCount++;
        }
      }
    }
    // Each of the player's colonist ships lowers the colonist score by 10.
    scores[8] = baseScore - fleetCount * 10;

    // Spare command points, total minus upkeep, lower the colonist score. A deficit in them raises
    // it.
    scores[8] -= MainMidlet.gameEngine.totalCommandPointsOf( player.ownerId )
      - MainMidlet.gameEngine.fleetUpkeepOf( player.ownerId );

    int diff = MainMidlet.gameEngine.totalCommandPointsOf( player.ownerId )
      - MainMidlet.gameEngine.fleetUpkeepOf( player.ownerId );

    // For races other than 1 the factor drops by one, so with no rivals the ship score is just the
    // colony's threat. Example: 2 rivals give factor 3, race 0 makes it 2, and diff 5 gives 10
    // plus threat.
    if( player.race != 1 )
    {
      factor--;
    }

    scores[9] = factor * diff;
    scores[9] += this.colony.threat;

    // A ship is never chosen while balance or diff is negative or player.money is not positive.
    if( ( balance < 0 ) || ( diff < 0 ) || ( player.money <= 0 ) )
    {
      scores[9] = 0;
    }

    // Starting from the idle score means idle wins unless another score is strictly higher.
    // scores[7] is never below 1, so a chosen category 0..5 always had findAvailableSlot succeed,
    // and production never becomes -1.
    int best = 7;
    for( int idx = 0; idx < 10; idx++ )
    {
      if( scores[idx] > scores[best] )
      {
        best = idx;
      }
    }

    if( ( best >= 0 ) && ( best <= 5 ) )
    {
      // The player is looked up again here, so the chosen slot is the same lowest index that was
      // scored.
      this.colony.production = findAvailableSlot( MainMidlet.gameEngine
        .findPlayer( this.colony.owner ), best );
      return;
    }
    
    if( best == 6 )
    {
      this.colony.production = Colony.B_HOUSES;
      return;
    }
    
    if( best == 7)
    {
      this.colony.production = Colony.B_COMMODITIES;
      return;
    }
    
    if( best == 8 )
    {
      this.colony.production = Colony.B_COLONIST;
      return;
    }
    
    if( best == 9 )
    {
      this.colony.production = 4095 + chooseBestShip();
    }
  }

  public final void assignWorkers()
  {
    // Every job count is reset first, so the split is rebuilt from scratch on each call.
    this.colony.setFarmers( 0 );
    this.colony.setWorkers( 0 );
    this.colony.setScientists( 0 );
	   
    // Farmers are added one by one until the food balance is positive or equal the population.
    for( int i = 0; i < this.colony.getPopulation() && getFoodBalance() <= 0; i++ )
    {
      this.colony.setFarmers( i + 1 );
    }

    // The checks below run in order, so a later match overrides an earlier one.
    int mode = 0;
    Player2 player = MainMidlet.gameEngine.findPlayer( this.colony.owner );
    
    if( this.colony.production < 255 )
    {
      mode = 0;
      
      if( ( player.wasNotified )
        && ( getCapacity() > this.colony.getPopulation() ) )
      {
        mode = 3;
      }
    }
    // Ships and colonists use only workers, so all free people add to production.
    if( this.colony.production >= 4095 )
    {
      mode = 1;
    }
    if( this.colony.production == Colony.B_COLONIST )
    {
      mode = 1;
    }
    if( this.colony.production == Colony.B_HOUSES )
    {
      mode = 0;
    }
    if( this.colony.production == Colony.B_COMMODITIES )
    {
      mode = 0;

      // Idle production goes to science when the treasury and net income are both positive, and to
      // mode 3 when there is room to grow and wasNotified is set.
      if( ( player.money > 0 ) && ( MainMidlet.gameEngine.netIncome( player ) > 0 ) )
      {
        mode = 2;
      }

      if( ( player.wasNotified ) && ( getCapacity() > this.colony.getPopulation() ) )
      {
        mode = 3;
      }
    }

    // Free people go by mode: 0 alternates workers and scientists, 1 makes all workers, 2 all
    // scientists, 3 alternates workers and farmers. An even remainder always picks workers.
    int remaining = this.colony.getFreePeople();
    while( remaining > 0 )
    {
      if( mode == 0 )
      {
        if( remaining % 2 == 0 )
        {
          this.colony.setWorkers( this.colony.getWorkers() + 1 );
        }
        else
        {
          this.colony.setScientists( this.colony.getScientists() + 1 );
        }
      }
      
      if( mode == 1)
      {
        this.colony.setWorkers( this.colony.getWorkers() + 1 );
      }
     
      if( mode == 2)
      {
        this.colony.setScientists( this.colony.getScientists() + 1 );
      }
      
      if( mode == 3)
      {
        if( remaining % 2 == 0 )
        {
          this.colony.setWorkers( this.colony.getWorkers() + 1 );
        }
        else
        {
          this.colony.setFarmers( this.colony.getFarmers() + 1 );
        }
      }
      
      remaining--;
      // Checked after each assignment. Below ship production, with morale under 440 and a negative
      // morale delta, assignment stops and the rest stay free people, each adding 3 to the base
      // morale in getMoraleDelta.
      if( ( this.colony.production < 4095 )
        && ( this.colony.morale < 440 )
        && ( getMoraleDelta( player ) < 0 ) )
      {
         break;
      }
    }

    // Production is bought only when the colony is targeted and player.money covers its cost.
    if( this.colony.targeted )
    {
      // buyProduction runs after the job split, so it sees the final assignment.
      if( this.colony.getBuyPrice() <= player.money )
      {
         this.colony.buyProduction();
      }
    }

    int bestValue = 16777215;
    int bestIndex = -1;

    // A negative treasury sells one fleet per call: the player's stationary fleet with the lowest
    // value. A fleet valued at 16777215 or more is never picked.
    if( player.money < 0 )
    {
      if( MainMidlet.gameEngine.ships != null )
      {
        for( int shipIndex = 0; shipIndex < MainMidlet.gameEngine.ships.size(); shipIndex++ )
        {
          MapShip fleet = (MapShip)MainMidlet.gameEngine.ships.elementAt( shipIndex );
          // Moving fleets are skipped. Among the rest, the strict compare keeps the first fleet
          // found at the lowest value.
          if( ( (byte)fleet.code == player.ownerId ) && ( !fleet.isMoving() )
            && ( fleet.getSaleValue() < bestValue ) )
          {
            bestIndex = shipIndex;
            bestValue = fleet.getSaleValue();
          }
        }
      }

      if( bestIndex != -1 )
      {
        MapShip fleet = (MapShip)MainMidlet.gameEngine.ships.elementAt( bestIndex );
        MainMidlet.gameEngine.sellShip( player, fleet );
      }
    }
  }

  // Packs capacity, food, industry and science into one byte each, high to low
  private static int packStats( int capacity, int food, int industry, int science )
  {
    return ( industry << 8 | food << 16 | capacity << 24 ) | science;
  }

  /**
   * Returns the packed stats for a planet type. Example: type 3 has capacity 4, food 1, industry 6
   * and science 3.
   */
  public static int getTypeStats( int type )
  {
    switch( type )
    {
      case 0:
        return packStats( 12, 4, 3, 3 );

      case 1:
        return packStats( 10, 3, 4, 3 );

      case 2:
        return packStats( 12, 4, 3, 4 );

      case 3:
        return packStats( 4, 1, 6, 3 );

      case 4:
        return packStats( 4, 1, 5, 6 );

      case 5:
        return packStats( 8, 3, 3, 6 );

      case 6:
        return packStats( 6, 2, 2, 2 );

      case 7:
        return packStats( 20, 5, 5, 5 );

      case 8:
        return packStats( 15, 3, 2, 6 );
    }
    // Types outside 0..8 get all stats zero, so capacity, food, industry and science all read as 0.
    return 0;
  }

  /**
   * Draws a 5x5 star icon into images[index] and replaces any image already there. It is a black
   * square with an eight-way cross, a brighter inner cross and a single centre pixel, and index 0
   * uses its own set of three colours.
   */
  public static void drawIcon( Image[] images, int index )
  {
    images[index] = Image.createImage( 5, 5 );

    int color = 2695473;
    if( index == 0 )
    {
      color = 3219761;
    }

    Graphics graphics;
    (graphics = images[index].getGraphics()).setColor( 0 );
    graphics.fillRect( 0, 0, 5, 5 );
    graphics.setColor( color );
    graphics.drawLine( 0, 2, 4, 2 );
    graphics.drawLine( 2, 0, 2, 4 );
    graphics.drawLine( 1, 1, 3, 3 );
    graphics.drawLine( 3, 1, 1, 3 );

    int shade;
    if( index == 0 )
    {
      shade = 6507098;
    }
    else 
    {
    shade = 5915210;
    }
    
    graphics.setColor( shade);
    graphics.drawLine( 1, 2, 3, 2 );
    graphics.drawLine( 2, 1, 2, 3 );

    int highlight;
    if( index == 0 )
    {
      highlight = 16777215;
    }
    else 
    {
      highlight = 10263758;
    }
    
    graphics.setColor( highlight );
    // A line from a point to itself draws the single centre pixel.
    graphics.drawLine( 2, 2, 2, 2 );
  }
}
