/*
 * Turns character grids into cached sprite bitmaps: each grid character is looked up in a shared
 * palette and painted as an s×s square, and characters absent from the palette stay transparent.
 * init() must run before any bitmap field is read. It fills the palette first, then builds the
 * fixed tables, the seeded procedural asteroids and the bosses, so every run yields identical
 * images. The generators paint char grids through the clipping put helper, rect, disc and diamond,
 * then hand the rows to build. draw() blits one of these bitmaps, rotated about its centre, into a
 * caller-given box.
 */
package com.telnevel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Random;

/** All static, code-drawn pixel art and icons — cached as Bitmaps at boot. */
public final class PixelArt {
  private PixelArt(){}

  // ---------- palette ----------
  private static final HashMap<Character,Integer> PAL = new HashMap<>();
  /**
   * Only the first character of the string becomes the key, and a repeated key overwrites the
   * earlier colour.
   */
  private static void put(String ch, int c){ PAL.put(ch.charAt(0), c); }

  /**
   * Width is the longest row, so shorter rows act as padded with transparency; FLAME_A (5 wide, 3
   * rows) at s=3 gives a 15×9 bitmap. An empty rows array gives a zero-sized bitmap, which
   * createBitmap rejects with an exception.
   */
  private static Bitmap build(String[] rows, int s){
    int w=0; for(String r:rows) w=Math.max(w,r.length());
    int h=rows.length;
    Bitmap bmp=Bitmap.createBitmap(w*s,h*s,Bitmap.Config.ARGB_8888);
    Canvas c=new Canvas(bmp);
    Paint p=new Paint(); p.setStyle(Paint.Style.FILL);
    for(int y=0;y<h;y++){ for(int x=0;x<w;x++){
      // The length check lets ragged rows skip missing cells instead of throwing; '.', '\0' and
      // any unmapped character give null here.
      Integer col=(x<rows[y].length())?PAL.get(rows[y].charAt(x)):null;
      if(col==null) continue;
      // Right and bottom edges are exclusive, so each cell covers exactly s×s pixels with no
      // overlap between neighbours.
      p.setColor(col); c.drawRect(x*s,y*s,(x+1)*s,(y+1)*s,p);
    }}
    return bmp;
  }

  /**
   * Palette entries must be put before any build call, because build resolves colours while
   * drawing and an absent key silently renders transparent.
   */
  public static void init(){
    put("W",0xFFE8EEF8); //white
    put("C",0xFF5ADCFF); //cyan
    put("R",0xFFFF485C); //red
    put("G",0xFF56FF78); //alien green
    put("D",0xFF1A963C); //dark green
    put("g",0xFF2EC85A); //boss green shade
    put("Y",0xFFFFCC42); //yellow
    put("O",0xFFFF7822); //orange
    put("P",0xFFFF5494); //pink
    put("K",0xFF0E0E1E); //near-black dark
    put("S",0xFF9494A2); //rock
    put("s",0xFF626270); //rock shade
    put("h",0xFFBABAC8); //rock highlight
    put("c",0xFF40404E); //rock crater
    put("B",0xFF3CDCFF); //shield blue
    put("M",0xFFFFD23C); //magnet gold
    put("T",0xFFBE60FF); //time purple
    put("A",0xFFFFAA28); //boss accent
    put("N",0xFFB8FF3A); //boss green
    put("X",0xFFC82846); //boss red
    put("L",0xFF8CC8FF); //boss light blue
    put("V",0xFFE2B2FF); //boss violet
    put("F",0xFFFF5A14); //boss flame
    put("E",0xFF963CE6); //emperor purple
    put("w",0xFFF5FAFF); //bright white

    // SHIP is built first because SHIPS[0] later reuses this same Bitmap instance.
    SHIP=build(SHIP_ROWS,3);
    FLAME0=build(FLAME_A,3); FLAME1=build(FLAME_B,3);
    INVADER=build(INVADER_A,3); INVADER2=build(INVADER_B,3);
    SAUCER=build(SAUCER_ROWS,3); PLASMA=build(PLASMA_ROWS,3);
    STAR=build(STAR_ROWS,3);
    PWR_SHIELD=build(powerBox("S","B"),3);
    PWR_MAGNET=build(powerBox("M","M"),3);
    PWR_TIME=build(powerBox("T","T"),3);
    // Same rows as INVADER at scale 8, giving an 88×64 bitmap instead of 33×24.
    ALIEN_BIG=build(INVADER_A,8);

    // One seeded Random feeds all nine asteroids in sequence, so reordering these calls changes
    // every asteroid's shape.
    Random r=new Random(20260901L);
    ASTEROIDS=new Bitmap[9];
    int[] sizes={5,8,11}; int i=0;
    // Index is tier*3+variant; radii 5, 8 and 11 give grids of 11, 17 and 23 cells, drawn at scale
    // 2 as 22, 34 and 46 pixels square.
    for(int tier=0;tier<3;tier++) for(int v=0;v<3;v++) ASTEROIDS[i++]=makeAsteroid(sizes[tier],r);

    SHIPS=new Bitmap[8];
    SHIPS[0]=SHIP; SHIPS[1]=build(SHIP_CRIMSON,3); SHIPS[2]=build(SHIP_GOLD,3);
    SHIPS[3]=build(SHIP_VOID,3); SHIPS[4]=build(SHIP_GHOST,3); SHIPS[5]=build(SHIP_EMPEROR,3);
    SHIPS[6]=build(SHIP_NOVA,3); SHIPS[7]=build(SHIP_TITAN,3);

    BULLET=build(BULLET_ROWS,3); BOLT=build(BOLT_ROWS,3); MINE=build(MINE_ROWS,3);
    COIN=build(COIN_ROWS,3); TURRET=build(TURRET_ROWS,3);
    STAR_EMPTY=build(STAR_EMPTY_ROWS,3);
    ICON_LOCK=build(LOCK_ROWS,3); ICON_SKULL=build(SKULL_ROWS,3);
    ICON_TROPHY=build(TROPHY_ROWS,3); ICON_GIFT=build(GIFT_ROWS,3);
    ICON_GEAR=build(GEAR_ROWS,3); ICON_SHOP=build(SHOP_ROWS,3);

    // Each boss is a 48×26 grid at scale 4, so every entry is 192×104 pixels.
    BOSSES=new Bitmap[10];
    for(int b=0;b<10;b++) BOSSES[b]=makeBoss(b);
  }

  // ---------- procedural asteroids ----------
  private static Bitmap makeAsteroid(int rad, Random r){
    // The grid is odd-sized so the centre falls on cell (rad, rad).
    int size=rad*2+1;
    char[][] g=new char[size][size];
    double[] f=new double[rad+2];
    // Each angular segment gets a radius factor in [0.75, 1.25), which makes the outline lumpy
    // instead of round.
    for(int i=0;i<=rad+1;i++) f[i]=0.75+r.nextDouble()*0.5;
    for(int y=0;y<size;y++) for(int x=0;x<size;x++){
      double dx=x-rad, dy=y-rad, d=Math.sqrt(dx*dx+dy*dy);
      double a=Math.atan2(dy,dx); if(a<0) a+=Math.PI*2;
      // The angle in [0, 2π) splits into rad+1 equal segments; for rad=5 that is six 60° wedges,
      // so a cell at distance 6 in a wedge with factor 1.1 (edge 5.5) stays transparent.
      int seg=(int)(a/(Math.PI*2)*(rad+1)); seg=Math.min(seg,rad+1);
      double edge=rad*f[seg];
      g[y][x]= d<=edge?'S':'.';
    }
    for(int y=0;y<size;y++) for(int x=0;x<size;x++){
      if(g[y][x]!='S') continue;
      // Cells on the grid border do not count the outside as background, so a solid cell touching
      // the edge keeps plain 'S' unless another neighbour is '.'.
      boolean outLeft=x>0&&g[y][x-1]=='.', outUp=y>0&&g[y-1][x]=='.',
        outRight=x<size-1&&g[y][x+1]=='.', outDown=y<size-1&&g[y+1][x]=='.';
      // Top and left edges take the highlight and win over bottom and right, so a cell exposed on
      // both sides is lit, not shaded.
      if(outUp||outLeft) g[y][x]='h';
      else if(outDown||outRight) g[y][x]='s';
    }
    // One to three crater attempts are made. A crater that lands on background is dropped, and its
    // extension only spreads right or down onto non-background cells, so it can overwrite
    // highlight or shade.
    int craters=1+r.nextInt(3);
    for(int c=0;c<craters;c++){
      int cy=1+r.nextInt(size-2), cx=1+r.nextInt(size-2);
      if(g[cy][cx]=='.') continue;
      g[cy][cx]='c';
      if(r.nextBoolean()&&cx+1<size&&g[cy][cx+1]!='.') g[cy][cx+1]='c';
      if(r.nextBoolean()&&cy+1<size&&g[cy+1][cx]!='.') g[cy+1][cx]='c';
    }
    String[] rows=new String[size];
    for(int y=0;y<size;y++) rows[y]=new String(g[y]);
    return build(rows,2);
  }

  // ---------- procedural bosses (48x26, scale 4) ----------
  private static Bitmap makeBoss(int type){
    char[][] g=new char[26][48];
    Random r=new Random(type+1000L);
    switch(type){
      case 0:
        disc(g,24,14,11,'S');
        // The sine term is scaled by 0.8, flattening the speckle ring vertically; off-grid
        // speckles are dropped by put.
        for(int k=0;k<90;k++){ float a=r.nextFloat()*6.28f, rr=Util.jitter(9,3,r); int x=(int)(Math.cos(a)*rr+24), y=(int)(Math.sin(a)*rr*0.8f+14); put(g,x,y,r.nextBoolean()?'h':'s'); }
        rect(g,16,10,19,12,'R'); rect(g,29,10,32,12,'R'); put(g,17,11,'w'); put(g,31,11,'w');
        for(int k=15;k<24;k++) put(g,23+k%3,k,'O'); rect(g,18,23,30,25,'c');
        break;
      case 1:
        // x%6==2 selects x=2, 8, …, 44, giving eight three-cell spikes along rows 1 to 3.
        for(int x=0;x<48;x++) if(x%6==2) rect(g,x,1,x,3,'Y');
        rect(g,13,4,35,6,'Y'); disc(g,24,13,10,'G'); disc(g,24,13,7,'g');
        rect(g,17,10,21,13,'R'); rect(g,27,10,31,13,'R'); put(g,19,11,'w'); put(g,29,11,'w');
        rect(g,10,19,38,21,'G'); for(int x=12;x<=36;x+=8) rect(g,x,21,x+1,25,'D');
        break;
      case 2:
        disc(g,24,9,7,'C'); rect(g,2,12,46,16,'R'); rect(g,0,16,47,19,'X');
        for(int x=5;x<=43;x+=6) rect(g,x,13,x+1,15,'Y');
        rect(g,8,20,40,21,'X'); rect(g,20,2,28,4,'w');
        break;
      case 3:
        rect(g,14,3,34,5,'C'); rect(g,8,6,40,12,'M'); rect(g,6,12,42,14,'M');
        rect(g,12,8,15,10,'A'); rect(g,33,8,36,10,'A');
        // The half-width grows by one per row, spanning x 22..26 at y=15 and 12..36 at y=25, and
        // alternates T and V by coordinate parity.
        for(int y=15;y<26;y++) for(int x=24-(y-13);x<=24+(y-13);x++) put(g,x,y,(x+y)%2==0?'T':'V');
        break;
      case 4:
        diamond(g,24,13,11,'Y'); diamond(g,24,13,7,'C'); diamond(g,24,13,3,'w');
        rect(g,16,11,19,14,'R'); rect(g,29,11,32,14,'R');
        // Five points 72° apart on a radius-11 circle; k=0 lands at (35,13).
        for(int k=0;k<5;k++){ double a=k*1.2566f; put(g,(int)(24+Math.cos(a)*11),(int)(13+Math.sin(a)*11),'w'); }
        rect(g,20,24,28,25,'A');
        break;
      case 5:
        // Eight 3×3 flame blocks 45° apart at radius 10 ring the layered core discs drawn next.
        for(int k=0;k<8;k++){ double a=k*0.7854f; int x=(int)(Math.cos(a)*10+24), y=(int)(Math.sin(a)*10+14); rect(g,x-1,y-1,x+1,y+1,'F'); }
        disc(g,24,14,8,'O'); disc(g,24,14,5,'A'); disc(g,24,14,2,'R');
        rect(g,18,6,19,8,'w');
        break;
      case 6:
        disc(g,12,13,8,'X'); disc(g,36,13,8,'X'); disc(g,12,11,4,'L'); disc(g,36,11,4,'L');
        rect(g,4,19,20,21,'X'); rect(g,28,19,44,21,'X'); rect(g,21,12,27,14,'R');
        break;
      case 7:
        disc(g,24,13,11,'N'); disc(g,14,9,4,'N'); disc(g,34,8,4,'N'); disc(g,24,5,4,'N');
        disc(g,24,14,6,'g'); disc(g,17,12,2,'P'); disc(g,31,12,2,'P'); disc(g,24,18,2,'P');
        break;
      case 8:
        disc(g,24,10,9,'V'); rect(g,15,10,33,20,'V');
        for(int x=16;x<=32;x+=4) rect(g,x,20,x+1,24,'V');
        rect(g,18,7,21,11,'K'); rect(g,27,7,30,11,'K'); put(g,19,8,'w'); put(g,29,8,'w');
        rect(g,21,15,27,17,'K');
        break;
      // Any type outside 0..8 falls through to this design.
      case 9: default:
        for(int x=12;x<=36;x+=6) rect(g,x,0,x+2,3,'Y');
        rect(g,12,4,36,6,'Y');
        disc(g,24,14,10,'E');
        rect(g,17,10,20,14,'P'); rect(g,28,10,31,14,'P'); put(g,18,11,'w'); put(g,30,11,'w');
        rect(g,4,12,12,17,'E'); rect(g,36,12,44,17,'E');
        rect(g,4,12,12,13,'Y'); rect(g,36,12,44,13,'Y');
        rect(g,18,20,30,22,'Y'); for(int x=18;x<=30;x+=3) rect(g,x,23,x,25,'Y');
        break;
    }
    String[] rows=new String[26];
    for(int y=0;y<26;y++) rows[y]=new String(g[y]);
    return build(rows,4);
  }

  /**
   * Both corners are inclusive, so rect(g,16,10,19,12) paints 4×3 cells.
   */
  private static void rect(char[][] g,int x0,int y0,int x1,int y1,char c){
    for(int y=y0;y<=y1;y++) for(int x=x0;x<=x1;x++) put(g,x,y,c);
  }
  /**
   * The test includes the boundary, and the scan covers the fixed 48×26 boss grid, so this helper
   * only fits boss grids.
   */
  private static void disc(char[][] g,int cx,int cy,float rad,char c){
    for(int y=0;y<26;y++) for(int x=0;x<48;x++){
      float dx=x-cx, dy=y-cy;
      if(dx*dx+dy*dy<=rad*rad) put(g,x,y,c);
    }
  }
  /**
   * Uses Manhattan distance, so radius 3 covers 1+4+8+12 = 25 cells.
   */
  private static void diamond(char[][] g,int cx,int cy,float rad,char c){
    for(int y=0;y<26;y++) for(int x=0;x<48;x++){
      if(Math.abs(x-cx)+Math.abs(y-cy)<=rad) put(g,x,y,c);
    }
  }
  /**
   * Out-of-range writes are ignored silently, which lets shapes run past the grid edges.
   */
  private static void put(char[][] g,int x,int y,char c){
    if(x<0||x>=48||y<0||y>=26) return;
    g[y][x]=c;
  }

  // generic power box: border of fill char, letter in center
  private static String[] powerBox(String letter, String fill){
    boolean[][] g=PixelFont.glyph(letter.charAt(0));
    String[] rows=new String[11];
    for(int y=0;y<11;y++){
      StringBuilder sb=new StringBuilder();
      for(int x=0;x<11;x++){
        boolean border=(y==0||y==10)?(x>=1&&x<=9):(x==0||x==10||(y==1||y==9)&&x>=2&&x<=8);
        if((y==0||y==10)&&(x==0||x==10)){ sb.append('.'); continue; }
        if(border) { sb.append(fill); continue; }
        boolean in=(y>=2&&y<=8&&x>=2&&x<=8), lit=false;
        // Only a 7-row by 5-column region of the glyph, indexed [row][column], is read; the
        // offsets of 2 and 3 centre it inside the 7×7 interior.
        if(in){ int gy=y-2,gx=x-3; if(gy>=0&&gy<7&&gx>=0&&gx<5) lit=g[gy][gx]; }
        sb.append(lit?'W':'K');
      }
      rows[y]=sb.toString();
    }
    return rows;
  }

  // ================= pixel tables ('.' transparent) =================
  public static final String[] SHIP_ROWS={
    "......W......","......W......",".....WWW.....",".....WCW.....",".....WWW.....",
    "..R..WWW..R..","..W.WWWWW.W..","..WWWWWWWWW..",".WWWWWWWWWWW.","WWWWWWWWWWWWW",
    "WW.WWWWWWW.WW","W...W...W...W"};
  /**
   * Every ship variant keeps the 13×12 footprint of SHIP_ROWS, so all SHIPS entries come out 39×36
   * and can swap in one slot.
   */
  public static final String[] SHIP_CRIMSON={
    "......X......","......X......",".....XwX.....",".....XwX.....",".....XwX.....",
    "..X..XwX..X..","..X.XXwXX.X..","..XXwXwXwXX..",".XXXwwwwwwXX.","XXXXXXXXXXXXX",
    "XX.XXXXXXX.XX","X...X...X...X"};
  public static final String[] SHIP_GOLD={
    "......Y......","......Y......",".....YwY.....",".....YwY.....","..Y..YwY..Y..",
    "..YY.YwY.YY..","..YYYwYwYYY..",".YYYwwwwwYYY.","YYYYwwwwwYYYY","YYYYYYYYYYYYY",
    "YY.YYYYYYY.YY","Y...Y...Y...Y"};
  public static final String[] SHIP_VOID={
    "......V......","......V......",".....VKV.....",".....VCV.....",".....VCV.....",
    "..V..VCV..V..","..V.VVCVV.V..","..VVVCVCVVV..",".VVVVCCCVVVV.","VVVVVVVVVVVVV",
    "VV.VVVVVVV.VV","V...V...V...V"};
  public static final String[] SHIP_GHOST={
    "......L......","......L......",".....LwL.....",".....LwL.....","..L..LwL..L..",
    "..Lw.LwL.wL..","..LwLwLwLwL..",".LLwwLwLwwLL.","LLLwwwwwwwLLL","LLLLLLLLLLLLL",
    "LL.LLLLLLL.LL","L...L...L...L"};
  public static final String[] SHIP_EMPEROR={
    "....Y.Y.Y....",".....YYY.....",".....EEE.....","....YECEY....",".....EEE.....",
    "..E..EEE..E..","..E.EEEEE.E..","..EEYEEEYEE..",".EEEYEEEYEEE.","EEEEEEEEEEEEE",
    "EE.EEEEEEE.EE","E...E...E...E"};
  public static final String[] SHIP_NOVA={
    "......N......","......N......",".....NwN.....",".....NwN.....","..N..NwN..N..",
    "..Nw.NwN.wN..","..NwNwNwNwN..",".NNwNwNwNwNN.","NNNwwWwwwwNNN","NNNNNNNNNNNNN",
    "NN.NNNNNNN.NN","N...N...N...N"};
  public static final String[] SHIP_TITAN={
    "...F.....F...","...F..O..F...","..FO.OOO.OF..","..FO.OwO.OF..",".FFOOOwOOOFF.",
    ".FFOAOwOAOFF.","FFFOOAwOAOFFF","FFFFOAwOAFFFF","FFFFFFFFFFFFF","FFFFFFFFFFFFF",
    "FF.FFFFFFF.FF","F...F...F...F"};
  /**
   * Projectile and pickup tables are small odd squares or columns so they centre on a single
   * middle cell.
   */
  public static final String[] BULLET_ROWS={".PPP.","PPWPP","PWWWP","PPWPP",".PPP."};
  public static final String[] BOLT_ROWS={".C.",".C.",".w.",".w.","CwC","CwC",".w.",".w.",".C."};
  public static final String[] MINE_ROWS={
    "....F....",".F..O..F.","..OOOOO..",".FOOwOOF.","OOOwRwOOO",".FOOwOOF.","..OOOOO..",
    ".F..O..F.","....F...."};
  public static final String[] COIN_ROWS={
    "..YYY..",".YwwwY.","YwYYYwY","YwYYYwY","YwYYYwY",".YwwwY.","..YYY.."};
  public static final String[] STAR_EMPTY_ROWS={
    "...Y...","..Y.Y..",".Y...Y.","Y.....Y",".Y...Y.","..Y.Y..","...Y..."};
  public static final String[] LOCK_ROWS={
    "..YYY..",".Y...Y.",".Y...Y.","YYYYYYY","YYYYYYY","YYYKYYY","YYYKYYY","YYYYYYY"};
  public static final String[] SKULL_ROWS={
    ".WWWWW.","WWWWWWW","WKWWWKW","WWWWWWW",".WKWKW.",".WWWWW.",".W.W.W."};
  public static final String[] TROPHY_ROWS={
    "YYYYYYY","YWWWWWY","YYYYYYY",".YYYYY.","..YYY..","..YYY..",".YYYYY.","YYYYYYY"};
  public static final String[] GIFT_ROWS={
    "..Y.Y..","YYYYYYY","RRRWRRR","RRRWRRR","RRRWRRR","RRRWRRR","RRRWRRR"};
  public static final String[] GEAR_ROWS={
    "W.WWW.W","WWWWWWW","WWWKWWW","WWKKKWW","WWWKWWW","WWWWWWW","W.WWW.W"};
  public static final String[] SHOP_ROWS={"K......",".KKKKK.",".K.K.K.",".KKKKK.","...K...","..KK...",".KK...."};
  public static final String[] TURRET_ROWS={
    "..L.LL.L..","..LLLLLL..",".LLwLLwLL.","LLLLLLLLLL","LLRLLLLRLL",".LLLLLLLL.","..L.LL.L..",".L..LL..L."};
  public static final String[] INVADER_A={
    "..G.....G..","...G...G...","..GGGGGGG..",".GG.GGG.GG.","GGGGGGGGGGG","G.GGGGGGG.G","G.G.....G.G","...GG.GG..."};
  public static final String[] INVADER_B={
    "..G.....G..","G..G...G..G","G.GGGGGGG.G","GGG.GGG.GGG","GGGGGGGGGGG",".GGGGGGGGG.","..G.....G..",".G..G.G..G."};
  public static final String[] SAUCER_ROWS={
    "....CCCCC....","...CCCCCCC...",".RRRRRRRRRRR.","RRRRRRRRRRRRR","R.Y.Y.Y.Y.Y.R","..RR.....RR.."};
  public static final String[] PLASMA_ROWS={
    "...PPP...","..PPWPP..",".PPWWWPP.","PPWWWWWPP","PPWWWWWPP","PPWWWWWPP",".PPWWWPP.","..PPWPP..","...PPP..."};
  /**
   * Two 5×3 frames of the same outline; alternating FLAME0 and FLAME1 makes the exhaust flicker.
   */
  public static final String[] FLAME_A={"Y.Y.Y","YYYYY",".OOO."};
  public static final String[] FLAME_B={".Y.Y.","OYYYO",".OOO."};
  public static final String[] STAR_ROWS={
    "...Y...","..YWY..",".YWWWY.","YWWWWWY",".YWWWY.","..YWY..","...Y..."};

  /**
   * Every field stays null until init runs; draw returns early on null, so drawing too soon shows
   * nothing rather than throwing.
   */
  public static Bitmap SHIP,FLAME0,FLAME1,INVADER,INVADER2,SAUCER,PLASMA,STAR;
  public static Bitmap PWR_SHIELD,PWR_MAGNET,PWR_TIME,ALIEN_BIG;
  public static Bitmap[] ASTEROIDS,SHIPS,BOSSES;
  public static Bitmap BULLET,BOLT,MINE,COIN,TURRET,STAR_EMPTY;
  public static Bitmap ICON_LOCK,ICON_SKULL,ICON_TROPHY,ICON_GIFT,ICON_GEAR,ICON_SHOP;

  // ================= drawing =================
  private static final RectF RF=new RectF();
  /**
   * The bitmap is stretched over a w×h box centred on (cx, cy) and rotated by angle degrees about
   * that centre. save and restore keep the rotation from leaking into later drawing. The single
   * static RectF is reused, so calls must not overlap across threads.
   */
  public static void draw(Canvas c, Bitmap b, float cx, float cy, float w, float h, float angle, Paint p){
    if(b==null) return;
    c.save(); c.rotate(angle,cx,cy);
    RF.set(cx-w/2,cy-h/2,cx+w/2,cy+h/2);
    c.drawBitmap(b,null,RF,p);
    c.restore();
  }
}
