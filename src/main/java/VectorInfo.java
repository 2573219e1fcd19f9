/**
 * Holds the flag bits, name, detail and URL for one AttributedVector; clone copies every field
 * into a new instance that keeps the same owner reference.
 */
public class VectorInfo {

  public final AttributedVector owner;

  public long flags;
  public String name;
  public String detail;
  public String url;

  /**
   * Copy this info into another
   */
  public Object clone() {
    VectorInfo newInfo = new VectorInfo( owner );
    newInfo.flags = this.flags;
    newInfo.name = this.name;
    newInfo.detail = this.detail;
    newInfo.url = this.url;
    return newInfo;
    }

	public VectorInfo( AttributedVector owner ) { this.owner = owner; }
  }
