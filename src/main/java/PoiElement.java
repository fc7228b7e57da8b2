public final class PoiElement extends Element {
public String title = "", summary = "";
public String[] photoUrls;

public PoiElement() {
  // Every instance has type 3. title and summary start empty and photoUrls starts null.
  this.type = 3;
}

}
