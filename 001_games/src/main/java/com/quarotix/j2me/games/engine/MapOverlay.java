package com.quarotix.j2me.games.engine;

public class MapOverlay {
   protected Pathfinder renderer;
   private TileMap map = null;

   public MapOverlay(MapLoader loader, Pathfinder renderer, TileMap map) {
      this.renderer = renderer;
      this.map = map;
   }

   protected void addBorderQuads() {
      switch(this.map.priority) {
      case 4:
         int mapHeight = this.map.halfWidth * this.map.cellGrid.length;
         int mapWidth = this.map.halfWidth * this.map.cellGrid[0].length;
         int rowSpan = this.map.halfHeight * this.map.cellGrid.length;
         // The four hover points trace the map border using the half-cell sizes and the offsetY
         // and depth values that refresh sets.
         this.renderer.hover.setPoint(0, (short)0, (short)mapHeight);
         this.renderer.hover.setPoint(1, (short)mapWidth, (short)this.map.offsetY);
         this.renderer.hover.setPoint(2, (short)this.map.depth, (short)(this.map.offsetY - mapHeight));
         this.renderer.hover.setPoint(3, (short)rowSpan, (short)0);
      default:
      }
   }

   /**
    * Drawing is limited to the border points.
    */
   protected void render() {
      this.addBorderQuads();
   }
}
