/**
 * Mutable 3D vector of doubles whose arithmetic methods change the object in place and return
 * nothing. Callers copy first with set or the copy constructor when the original must be kept, as
 * OtherCar does with wpos. mul and div work component by component, and a zero divisor component
 * gives infinity or NaN under double rules. limit rescales to a given length while keeping the
 * direction: (3,4,0) with limit(10) becomes (6,8,0), and a zero vector is left as is.
 * equals(Point3d) overloads Object.equals rather than overriding it.
 */
public class Point3d{
  public double x,y,z;

  public Point3d(double ox,double oy,double oz){
    set(ox,oy,oz);
  }
  public Point3d(){
    init();
  }

  //コピーコンストラクタ
  public Point3d(Point3d a){
    set(a);
  }
  //初期化数値は０
  public void init() {
    x=0.0;y=0.0;z=0.0;
  }
  //最大値を取得
  public double maxXYZ() {
    return Math.max(Math.max(x,y),z);
  }
  //距離・大きさを取得（スカラ変数）
  public double size() {
    return Math.sqrt(x*x+y*y+z*z);
  }
  //大きさの２乗（比較用）
  public double size2() {
    return x*x+y*y+z*z;
  }
  //ポイントが同じかどうかの判定
  public boolean equals(Point3d a) {
    return ((a.x==x)&&(a.y==y)&&(a.z==z));
  }
  //全て0の場合はtrue
  public boolean zero() {
    return ((x==0.0)&&(y==0.0)&&(z==0.0));
  }

 // set
  public void set (double ox,double oy,double oz){
    x=ox;
    y=oy;
    z=oz;
  }
  public void  set(Point3d a){
    x=a.x;
    y=a.y;
    z=a.z;
  }
  // 足し算
  public void  add(double ox,double oy,double oz){
    x+=ox;
    y+=oy;
    z+=oz;
  }
  public void  add(Point3d a){
    x+=a.x;
    y+=a.y;
    z+=a.z;
  }
  // 引き算
  public void  sub(double ox,double oy,double oz){
    x-=ox;
    y-=oy;
    z-=oz;
  }
  public void  sub(Point3d a){
    x-=a.x;
    y-=a.y;
    z-=a.z;
  }
  // 乗算
  public void  mul(double ox,double oy,double oz){
    x*=ox;
    y*=oy;
    z*=oz;
  }
  public void  mul(Point3d a){
    x*=a.x;
    y*=a.y;
    z*=a.z;
  }
  // 割算
  public void  div(double ox,double oy,double oz){
    x/=ox;
    y/=oy;
    z/=oz;
  }
  public void  div(Point3d a){
    x/=a.x;
    y/=a.y;
    z/=a.z;
  }
  // 向きを固定して大きさを変更
  public void  limit(double si){
    if (zero()) return;
    double s=si/size();
          x=x*s;
     y=y*s;
     z=z*s;
  }
  // 文字列に変換
  public String  toString(){
           return "("+x+" , "+y+" , "+z+")";
  }

}
