// 角度（x, y, z 軸まわり）: Point3d と同じ演算を使う
public class Angle3d extends Point3d {
}
