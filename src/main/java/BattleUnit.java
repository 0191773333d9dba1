/**
 * Per-battle state of one ship: screen position, slide target, cooldown, health and summoned flag.
 */
public final class BattleUnit {
  public MapShip ship;
  public int x;
  public int y;
  public int targetX;
  public boolean facingLeft;
  public int cooldown;
  public int health = 0;
  public int maxHealth = 0;
  public boolean summoned = false;
}
