/*
 * Holds one long-lived composable lambda instance per field. Each instance is made by
 * composableLambdaInstance from a fixed integer key, the flag false and a body object, then cast
 * to the function shape its field declares. All fields live in a single Kotlin object, so they are
 * built together, in declaration order, the first time any one of them is read. After that, every
 * read returns that same instance. Three shapes appear: plain @Composable () -> Unit, RowScope
 * receivers for row-style content slots, and one LazyItemScope receiver for a lazy list item.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared instances of the screens' composable lambdas that capture no state.
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
)
/**
 * The dollar signs are legal only because the name is in backticks, so any code that names this
 * object must quote it the same way. The object is internal, so its fields can be read anywhere in
 * the module but not outside it. The suppressed warnings cover the casts below. Each cast narrows
 * the general type returned by composableLambdaInstance to one specific composable function type,
 * and without the annotation every initializer would raise a checker warning.
 */
internal object `ComposableSingletons$DalveFenScreensKt` {
  /**
   * Each initializer passes three things. The first is an Int key, which the Compose runtime uses
   * to identify the group this lambda opens when it runs. The second is false for the tracked
   * argument, so the instance does not track the scopes that call it. The third is the body object
   * holding the code to run. The key is a literal, so moving the line or renaming the field leaves
   * the key unchanged.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = composableLambdaInstance(714854811, false, `ComposableSingletons$DalveFenScreensKt$1`) as @Composable RowScope.() -> Unit
  /**
   * The numeric suffix on a body name does not follow the field number: lambda_2 takes body $84,
   * while $2 goes to lambda_10. Find a field's body by reading its initializer, never by matching
   * indexes.
   */
  internal val lambda_2: @Composable () -> Unit = composableLambdaInstance(1881426292, false, `ComposableSingletons$DalveFenScreensKt$84`) as @Composable () -> Unit
  /**
   * lambda_3 through lambda_9 take bodies $95, $106, $117, $128, $139, $150 and $161. Counting
   * from lambda_2's $84, each suffix is 11 above the one before, so this first group of nine
   * fields uses suffixes spread across the whole range rather than a contiguous run.
   */
  internal val lambda_3: @Composable RowScope.() -> Unit = composableLambdaInstance(-1604725776, false, `ComposableSingletons$DalveFenScreensKt$95`) as @Composable RowScope.() -> Unit
  internal val lambda_4: @Composable RowScope.() -> Unit = composableLambdaInstance(-1550373081, false, `ComposableSingletons$DalveFenScreensKt$106`) as @Composable RowScope.() -> Unit
  internal val lambda_5: @Composable RowScope.() -> Unit = composableLambdaInstance(1714005302, false, `ComposableSingletons$DalveFenScreensKt$117`) as @Composable RowScope.() -> Unit
  internal val lambda_6: @Composable () -> Unit = composableLambdaInstance(-33644229, false, `ComposableSingletons$DalveFenScreensKt$128`) as @Composable () -> Unit
  internal val lambda_7: @Composable () -> Unit = composableLambdaInstance(1252838076, false, `ComposableSingletons$DalveFenScreensKt$139`) as @Composable () -> Unit
  internal val lambda_8: @Composable RowScope.() -> Unit = composableLambdaInstance(696578054, false, `ComposableSingletons$DalveFenScreensKt$150`) as @Composable RowScope.() -> Unit
  internal val lambda_9: @Composable RowScope.() -> Unit = composableLambdaInstance(-2124259499, false, `ComposableSingletons$DalveFenScreensKt$161`) as @Composable RowScope.() -> Unit
  /**
   * A second stepped run starts here. lambda_10 through lambda_17 take $2, $13, $24, $35, $46,
   * $57, $68 and $79, again 11 apart. The suffixes between them are not missing; they are picked
   * up later, from lambda_100 onward.
   */
  internal val lambda_10: @Composable () -> Unit = composableLambdaInstance(1755568410, false, `ComposableSingletons$DalveFenScreensKt$2`) as @Composable () -> Unit
  internal val lambda_11: @Composable () -> Unit = composableLambdaInstance(-609168037, false, `ComposableSingletons$DalveFenScreensKt$13`) as @Composable () -> Unit
  internal val lambda_12: @Composable RowScope.() -> Unit = composableLambdaInstance(1147450827, false, `ComposableSingletons$DalveFenScreensKt$24`) as @Composable RowScope.() -> Unit
  internal val lambda_13: @Composable RowScope.() -> Unit = composableLambdaInstance(-1225920740, false, `ComposableSingletons$DalveFenScreensKt$35`) as @Composable RowScope.() -> Unit
  internal val lambda_14: @Composable () -> Unit = composableLambdaInstance(1024994303, false, `ComposableSingletons$DalveFenScreensKt$46`) as @Composable () -> Unit
  internal val lambda_15: @Composable () -> Unit = composableLambdaInstance(78908226, false, `ComposableSingletons$DalveFenScreensKt$57`) as @Composable () -> Unit
  /**
   * Because each field is a val in an object, every call site receives the identical instance on
   * every recomposition. Compose compares lambda arguments by equality, so an unchanged instance
   * lets a caller whose other inputs are also unchanged be skipped instead of recomposed.
   */
  internal val lambda_16: @Composable () -> Unit = composableLambdaInstance(-1303598744, false, `ComposableSingletons$DalveFenScreensKt$68`) as @Composable () -> Unit
  internal val lambda_17: @Composable () -> Unit = composableLambdaInstance(40748011, false, `ComposableSingletons$DalveFenScreensKt$79`) as @Composable () -> Unit
  /**
   * $82 and $83 begin a plain ascending run. From here to lambda_99, each body takes the next
   * suffix not already used above. For example, lambda_20 takes $85 because $84 already belongs to
   * lambda_2.
   */
  internal val lambda_18: @Composable () -> Unit = composableLambdaInstance(34893511, false, `ComposableSingletons$DalveFenScreensKt$82`) as @Composable () -> Unit
  internal val lambda_19: @Composable () -> Unit = composableLambdaInstance(1379240266, false, `ComposableSingletons$DalveFenScreensKt$83`) as @Composable () -> Unit
  internal val lambda_20: @Composable () -> Unit = composableLambdaInstance(1373385766, false, `ComposableSingletons$DalveFenScreensKt$85`) as @Composable () -> Unit
  internal val lambda_21: @Composable () -> Unit = composableLambdaInstance(-1577234775, false, `ComposableSingletons$DalveFenScreensKt$86`) as @Composable () -> Unit
  internal val lambda_22: @Composable () -> Unit = composableLambdaInstance(2120684406, false, `ComposableSingletons$DalveFenScreensKt$87`) as @Composable () -> Unit
  internal val lambda_23: @Composable () -> Unit = composableLambdaInstance(786204613, false, `ComposableSingletons$DalveFenScreensKt$88`) as @Composable () -> Unit
  internal val lambda_24: @Composable () -> Unit = composableLambdaInstance(334927976, false, `ComposableSingletons$DalveFenScreensKt$89`) as @Composable () -> Unit
  internal val lambda_25: @Composable () -> Unit = composableLambdaInstance(-703965845, false, `ComposableSingletons$DalveFenScreensKt$90`) as @Composable () -> Unit
  internal val lambda_26: @Composable () -> Unit = composableLambdaInstance(1534631967, false, `ComposableSingletons$DalveFenScreensKt$91`) as @Composable () -> Unit
  internal val lambda_27: @Composable () -> Unit = composableLambdaInstance(-409917342, false, `ComposableSingletons$DalveFenScreensKt$92`) as @Composable () -> Unit
  internal val lambda_28: @Composable () -> Unit = composableLambdaInstance(824701133, false, `ComposableSingletons$DalveFenScreensKt$93`) as @Composable () -> Unit
  internal val lambda_29: @Composable () -> Unit = composableLambdaInstance(-609188464, false, `ComposableSingletons$DalveFenScreensKt$94`) as @Composable () -> Unit
  /**
   * Here the run steps over a suffix. lambda_29 takes $94, and lambda_30 jumps to $96 because $95
   * is held by lambda_3. The same skip happens at $106, $117, $128, $139, $150 and $161 further
   * down.
   */
  internal val lambda_30: @Composable () -> Unit = composableLambdaInstance(-1471749820, false, `ComposableSingletons$DalveFenScreensKt$96`) as @Composable () -> Unit
  internal val lambda_31: @Composable () -> Unit = composableLambdaInstance(-755150521, false, `ComposableSingletons$DalveFenScreensKt$97`) as @Composable () -> Unit
  internal val lambda_32: @Composable () -> Unit = composableLambdaInstance(-638819259, false, `ComposableSingletons$DalveFenScreensKt$98`) as @Composable () -> Unit
  internal val lambda_33: @Composable () -> Unit = composableLambdaInstance(77780040, false, `ComposableSingletons$DalveFenScreensKt$99`) as @Composable () -> Unit
  internal val lambda_34: @Composable () -> Unit = composableLambdaInstance(-1020100827, false, `ComposableSingletons$DalveFenScreensKt$100`) as @Composable () -> Unit
  internal val lambda_35: @Composable () -> Unit = composableLambdaInstance(-1589910911, false, `ComposableSingletons$DalveFenScreensKt$101`) as @Composable () -> Unit
  internal val lambda_36: @Composable () -> Unit = composableLambdaInstance(-200486243, false, `ComposableSingletons$DalveFenScreensKt$102`) as @Composable () -> Unit
  internal val lambda_37: @Composable () -> Unit = composableLambdaInstance(1221447520, false, `ComposableSingletons$DalveFenScreensKt$103`) as @Composable () -> Unit
  internal val lambda_38: @Composable () -> Unit = composableLambdaInstance(-124897243, false, `ComposableSingletons$DalveFenScreensKt$104`) as @Composable () -> Unit
  internal val lambda_39: @Composable () -> Unit = composableLambdaInstance(1082104888, false, `ComposableSingletons$DalveFenScreensKt$105`) as @Composable () -> Unit
  internal val lambda_40: @Composable () -> Unit = composableLambdaInstance(-1275492421, false, `ComposableSingletons$DalveFenScreensKt$107`) as @Composable () -> Unit
  internal val lambda_41: @Composable RowScope.() -> Unit = composableLambdaInstance(-109112123, false, `ComposableSingletons$DalveFenScreensKt$108`) as @Composable RowScope.() -> Unit
  internal val lambda_42: @Composable () -> Unit = composableLambdaInstance(-2041883620, false, `ComposableSingletons$DalveFenScreensKt$109`) as @Composable () -> Unit
  internal val lambda_43: @Composable () -> Unit = composableLambdaInstance(565120159, false, `ComposableSingletons$DalveFenScreensKt$110`) as @Composable () -> Unit
  internal val lambda_44: @Composable () -> Unit = composableLambdaInstance(-762056119, false, `ComposableSingletons$DalveFenScreensKt$111`) as @Composable () -> Unit
  internal val lambda_45: @Composable () -> Unit = composableLambdaInstance(88802987, false, `ComposableSingletons$DalveFenScreensKt$112`) as @Composable () -> Unit
  internal val lambda_46: @Composable () -> Unit = composableLambdaInstance(844972257, false, `ComposableSingletons$DalveFenScreensKt$113`) as @Composable () -> Unit
  internal val lambda_47: @Composable () -> Unit = composableLambdaInstance(-1785496738, false, `ComposableSingletons$DalveFenScreensKt$114`) as @Composable () -> Unit
  internal val lambda_48: @Composable () -> Unit = composableLambdaInstance(2082631035, false, `ComposableSingletons$DalveFenScreensKt$115`) as @Composable () -> Unit
  internal val lambda_49: @Composable () -> Unit = composableLambdaInstance(81817159, false, `ComposableSingletons$DalveFenScreensKt$116`) as @Composable () -> Unit
  internal val lambda_50: @Composable () -> Unit = composableLambdaInstance(-2089071324, false, `ComposableSingletons$DalveFenScreensKt$118`) as @Composable () -> Unit
  internal val lambda_51: @Composable () -> Unit = composableLambdaInstance(-323470618, false, `ComposableSingletons$DalveFenScreensKt$119`) as @Composable () -> Unit
  internal val lambda_52: @Composable () -> Unit = composableLambdaInstance(1800608195, false, `ComposableSingletons$DalveFenScreensKt$120`) as @Composable () -> Unit
  internal val lambda_53: @Composable () -> Unit = composableLambdaInstance(-728758395, false, `ComposableSingletons$DalveFenScreensKt$121`) as @Composable () -> Unit
  internal val lambda_54: @Composable () -> Unit = composableLambdaInstance(1395320418, false, `ComposableSingletons$DalveFenScreensKt$122`) as @Composable () -> Unit
  internal val lambda_55: @Composable () -> Unit = composableLambdaInstance(-1134046172, false, `ComposableSingletons$DalveFenScreensKt$123`) as @Composable () -> Unit
  internal val lambda_56: @Composable () -> Unit = composableLambdaInstance(990032641, false, `ComposableSingletons$DalveFenScreensKt$124`) as @Composable () -> Unit
  internal val lambda_57: @Composable () -> Unit = composableLambdaInstance(-1095816235, false, `ComposableSingletons$DalveFenScreensKt$125`) as @Composable () -> Unit
  internal val lambda_58: @Composable () -> Unit = composableLambdaInstance(1028262578, false, `ComposableSingletons$DalveFenScreensKt$126`) as @Composable () -> Unit
  internal val lambda_59: @Composable () -> Unit = composableLambdaInstance(282254594, false, `ComposableSingletons$DalveFenScreensKt$127`) as @Composable () -> Unit
  internal val lambda_60: @Composable () -> Unit = composableLambdaInstance(-1284490209, false, `ComposableSingletons$DalveFenScreensKt$129`) as @Composable () -> Unit
  /**
   * This is the only entry with a LazyItemScope receiver, the type that LazyListScope.item takes
   * for its content, so it fits a single item in a lazy list. Inside its body, LazyItemScope
   * members such as fillParentMaxWidth are available.
   */
  internal val lambda_61: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(-645876172, false, `ComposableSingletons$DalveFenScreensKt$130`) as @Composable LazyItemScope.() -> Unit
  internal val lambda_62: @Composable () -> Unit = composableLambdaInstance(-1769526601, false, `ComposableSingletons$DalveFenScreensKt$131`) as @Composable () -> Unit
  internal val lambda_63: @Composable () -> Unit = composableLambdaInstance(257564636, false, `ComposableSingletons$DalveFenScreensKt$132`) as @Composable () -> Unit
  internal val lambda_64: @Composable () -> Unit = composableLambdaInstance(1827278534, false, `ComposableSingletons$DalveFenScreensKt$133`) as @Composable () -> Unit
  internal val lambda_65: @Composable () -> Unit = composableLambdaInstance(-1081577705, false, `ComposableSingletons$DalveFenScreensKt$134`) as @Composable () -> Unit
  internal val lambda_66: @Composable () -> Unit = composableLambdaInstance(1786188479, false, `ComposableSingletons$DalveFenScreensKt$135`) as @Composable () -> Unit
  internal val lambda_67: @Composable () -> Unit = composableLambdaInstance(581743526, false, `ComposableSingletons$DalveFenScreensKt$136`) as @Composable () -> Unit
  internal val lambda_68: @Composable RowScope.() -> Unit = composableLambdaInstance(1137859451, false, `ComposableSingletons$DalveFenScreensKt$137`) as @Composable RowScope.() -> Unit
  internal val lambda_69: @Composable RowScope.() -> Unit = composableLambdaInstance(1258235216, false, `ComposableSingletons$DalveFenScreensKt$138`) as @Composable RowScope.() -> Unit
  internal val lambda_70: @Composable () -> Unit = composableLambdaInstance(443504599, false, `ComposableSingletons$DalveFenScreensKt$140`) as @Composable () -> Unit
  internal val lambda_71: @Composable RowScope.() -> Unit = composableLambdaInstance(838550050, false, `ComposableSingletons$DalveFenScreensKt$141`) as @Composable RowScope.() -> Unit
  internal val lambda_72: @Composable RowScope.() -> Unit = composableLambdaInstance(-1569906767, false, `ComposableSingletons$DalveFenScreensKt$142`) as @Composable RowScope.() -> Unit
  /**
   * The cast changes only the static type the field exposes. The body object given to
   * composableLambdaInstance must be able to run when called with the matching receiver, because
   * the cast does not look inside the body to check it.
   */
  internal val lambda_73: @Composable () -> Unit = composableLambdaInstance(311180854, false, `ComposableSingletons$DalveFenScreensKt$143`) as @Composable () -> Unit
  internal val lambda_74: @Composable () -> Unit = composableLambdaInstance(1738100423, false, `ComposableSingletons$DalveFenScreensKt$144`) as @Composable () -> Unit
  internal val lambda_75: @Composable RowScope.() -> Unit = composableLambdaInstance(1383849122, false, `ComposableSingletons$DalveFenScreensKt$145`) as @Composable RowScope.() -> Unit
  internal val lambda_76: @Composable RowScope.() -> Unit = composableLambdaInstance(1812136001, false, `ComposableSingletons$DalveFenScreensKt$146`) as @Composable RowScope.() -> Unit
  internal val lambda_77: @Composable RowScope.() -> Unit = composableLambdaInstance(1581507536, false, `ComposableSingletons$DalveFenScreensKt$147`) as @Composable RowScope.() -> Unit
  internal val lambda_78: @Composable RowScope.() -> Unit = composableLambdaInstance(163593771, false, `ComposableSingletons$DalveFenScreensKt$148`) as @Composable RowScope.() -> Unit
  internal val lambda_79: @Composable RowScope.() -> Unit = composableLambdaInstance(364191036, false, `ComposableSingletons$DalveFenScreensKt$149`) as @Composable RowScope.() -> Unit
  internal val lambda_80: @Composable () -> Unit = composableLambdaInstance(1633811863, false, `ComposableSingletons$DalveFenScreensKt$151`) as @Composable () -> Unit
  internal val lambda_81: @Composable RowScope.() -> Unit = composableLambdaInstance(706226305, false, `ComposableSingletons$DalveFenScreensKt$152`) as @Composable RowScope.() -> Unit
  internal val lambda_82: @Composable RowScope.() -> Unit = composableLambdaInstance(-1702230512, false, `ComposableSingletons$DalveFenScreensKt$153`) as @Composable RowScope.() -> Unit
  internal val lambda_83: @Composable () -> Unit = composableLambdaInstance(178857109, false, `ComposableSingletons$DalveFenScreensKt$154`) as @Composable () -> Unit
  internal val lambda_84: @Composable () -> Unit = composableLambdaInstance(978431638, false, `ComposableSingletons$DalveFenScreensKt$155`) as @Composable () -> Unit
  internal val lambda_85: @Composable () -> Unit = composableLambdaInstance(-1565177133, false, `ComposableSingletons$DalveFenScreensKt$156`) as @Composable () -> Unit
  /**
   * All these initializers run inside the object's one-time initialization. The cost of building
   * every instance is therefore paid on the first read of any field, even when only one is needed.
   * If any initializer threw, the whole object would fail to initialize, and every later read of
   * any field would fail as well.
   */
  internal val lambda_86: @Composable () -> Unit = composableLambdaInstance(-1849014581, false, `ComposableSingletons$DalveFenScreensKt$157`) as @Composable () -> Unit
  internal val lambda_87: @Composable () -> Unit = composableLambdaInstance(373240808, false, `ComposableSingletons$DalveFenScreensKt$158`) as @Composable () -> Unit
  internal val lambda_88: @Composable () -> Unit = composableLambdaInstance(865208500, false, `ComposableSingletons$DalveFenScreensKt$159`) as @Composable () -> Unit
  internal val lambda_89: @Composable () -> Unit = composableLambdaInstance(1853891217, false, `ComposableSingletons$DalveFenScreensKt$160`) as @Composable () -> Unit
  internal val lambda_90: @Composable () -> Unit = composableLambdaInstance(-1350949282, false, `ComposableSingletons$DalveFenScreensKt$162`) as @Composable () -> Unit
  internal val lambda_91: @Composable RowScope.() -> Unit = composableLambdaInstance(1323439869, false, `ComposableSingletons$DalveFenScreensKt$163`) as @Composable RowScope.() -> Unit
  internal val lambda_92: @Composable RowScope.() -> Unit = composableLambdaInstance(1141787859, false, `ComposableSingletons$DalveFenScreensKt$164`) as @Composable RowScope.() -> Unit
  internal val lambda_93: @Composable RowScope.() -> Unit = composableLambdaInstance(-355644446, false, `ComposableSingletons$DalveFenScreensKt$165`) as @Composable RowScope.() -> Unit
  internal val lambda_94: @Composable RowScope.() -> Unit = composableLambdaInstance(-1311481832, false, `ComposableSingletons$DalveFenScreensKt$166`) as @Composable RowScope.() -> Unit
  internal val lambda_95: @Composable RowScope.() -> Unit = composableLambdaInstance(229965402, false, `ComposableSingletons$DalveFenScreensKt$167`) as @Composable RowScope.() -> Unit
  /**
   * The JVM runs that initialization once while holding the class initialization lock. Two threads
   * reading fields at first use therefore still get the same instances, and none of them sees a
   * half-built object.
   */
  internal val lambda_96: @Composable () -> Unit = composableLambdaInstance(1963460456, false, `ComposableSingletons$DalveFenScreensKt$168`) as @Composable () -> Unit
  internal val lambda_97: @Composable RowScope.() -> Unit = composableLambdaInstance(-779607362, false, `ComposableSingletons$DalveFenScreensKt$169`) as @Composable RowScope.() -> Unit
  internal val lambda_98: @Composable RowScope.() -> Unit = composableLambdaInstance(-1039655461, false, `ComposableSingletons$DalveFenScreensKt$170`) as @Composable RowScope.() -> Unit
  internal val lambda_99: @Composable RowScope.() -> Unit = composableLambdaInstance(-847510329, false, `ComposableSingletons$DalveFenScreensKt$171`) as @Composable RowScope.() -> Unit
  /**
   * The second stepped run resumes here. lambda_100 takes $3, lambda_101 takes $4, and so on
   * upward. Suffixes already taken by lambda_10 to lambda_17 are skipped: lambda_109 takes $12,
   * then lambda_110 jumps to $14 because $13 belongs to lambda_11.
   */
  internal val lambda_100: @Composable RowScope.() -> Unit = composableLambdaInstance(-931475752, false, `ComposableSingletons$DalveFenScreensKt$3`) as @Composable RowScope.() -> Unit
  internal val lambda_101: @Composable () -> Unit = composableLambdaInstance(875462151, false, `ComposableSingletons$DalveFenScreensKt$4`) as @Composable () -> Unit
  internal val lambda_102: @Composable () -> Unit = composableLambdaInstance(-1601111038, false, `ComposableSingletons$DalveFenScreensKt$5`) as @Composable () -> Unit
  internal val lambda_103: @Composable () -> Unit = composableLambdaInstance(-1267926613, false, `ComposableSingletons$DalveFenScreensKt$6`) as @Composable () -> Unit
  internal val lambda_104: @Composable RowScope.() -> Unit = composableLambdaInstance(1314059428, false, `ComposableSingletons$DalveFenScreensKt$7`) as @Composable RowScope.() -> Unit
  internal val lambda_105: @Composable RowScope.() -> Unit = composableLambdaInstance(-1710101581, false, `ComposableSingletons$DalveFenScreensKt$8`) as @Composable RowScope.() -> Unit
  internal val lambda_106: @Composable () -> Unit = composableLambdaInstance(1619071672, false, `ComposableSingletons$DalveFenScreensKt$9`) as @Composable () -> Unit
  internal val lambda_107: @Composable () -> Unit = composableLambdaInstance(850254281, false, `ComposableSingletons$DalveFenScreensKt$10`) as @Composable () -> Unit
  internal val lambda_108: @Composable () -> Unit = composableLambdaInstance(-1686112192, false, `ComposableSingletons$DalveFenScreensKt$11`) as @Composable () -> Unit
  internal val lambda_109: @Composable RowScope.() -> Unit = composableLambdaInstance(-633838928, false, `ComposableSingletons$DalveFenScreensKt$12`) as @Composable RowScope.() -> Unit
  internal val lambda_110: @Composable RowScope.() -> Unit = composableLambdaInstance(106450305, false, `ComposableSingletons$DalveFenScreensKt$14`) as @Composable RowScope.() -> Unit
  internal val lambda_111: @Composable () -> Unit = composableLambdaInstance(231606044, false, `ComposableSingletons$DalveFenScreensKt$15`) as @Composable () -> Unit
  internal val lambda_112: @Composable () -> Unit = composableLambdaInstance(-2126896597, false, `ComposableSingletons$DalveFenScreensKt$16`) as @Composable () -> Unit
  internal val lambda_113: @Composable RowScope.() -> Unit = composableLambdaInstance(-880787542, false, `ComposableSingletons$DalveFenScreensKt$17`) as @Composable RowScope.() -> Unit
  internal val lambda_114: @Composable RowScope.() -> Unit = composableLambdaInstance(519936470, false, `ComposableSingletons$DalveFenScreensKt$18`) as @Composable RowScope.() -> Unit
  internal val lambda_115: @Composable () -> Unit = composableLambdaInstance(-1686696463, false, `ComposableSingletons$DalveFenScreensKt$19`) as @Composable () -> Unit
  internal val lambda_116: @Composable () -> Unit = composableLambdaInstance(798367248, false, `ComposableSingletons$DalveFenScreensKt$20`) as @Composable () -> Unit
  internal val lambda_117: @Composable () -> Unit = composableLambdaInstance(-1922997033, false, `ComposableSingletons$DalveFenScreensKt$21`) as @Composable () -> Unit
  internal val lambda_118: @Composable () -> Unit = composableLambdaInstance(-489654817, false, `ComposableSingletons$DalveFenScreensKt$22`) as @Composable () -> Unit
  internal val lambda_119: @Composable () -> Unit = composableLambdaInstance(-1176024670, false, `ComposableSingletons$DalveFenScreensKt$23`) as @Composable () -> Unit
  /**
   * These fields take no arguments beyond an optional receiver. Content that must change with
   * caller data cannot be moved into this object; it has to stay as a lambda built at its call
   * site, where it can close over that data.
   */
  internal val lambda_120: @Composable () -> Unit = composableLambdaInstance(2141874518, false, `ComposableSingletons$DalveFenScreensKt$25`) as @Composable () -> Unit
  internal val lambda_121: @Composable () -> Unit = composableLambdaInstance(-329557927, false, `ComposableSingletons$DalveFenScreensKt$26`) as @Composable () -> Unit
  internal val lambda_122: @Composable () -> Unit = composableLambdaInstance(-689454761, false, `ComposableSingletons$DalveFenScreensKt$27`) as @Composable () -> Unit
  internal val lambda_123: @Composable () -> Unit = composableLambdaInstance(1134080090, false, `ComposableSingletons$DalveFenScreensKt$28`) as @Composable () -> Unit
  internal val lambda_124: @Composable () -> Unit = composableLambdaInstance(774183256, false, `ComposableSingletons$DalveFenScreensKt$29`) as @Composable () -> Unit
  internal val lambda_125: @Composable () -> Unit = composableLambdaInstance(-1697249189, false, `ComposableSingletons$DalveFenScreensKt$30`) as @Composable () -> Unit
  /**
   * Keys span the full Int range, negative values included. They are opaque identifiers, not
   * ordinals. A new entry needs its own key rather than a copy of a neighbour's, since the runtime
   * tells groups apart by key.
   */
  internal val lambda_126: @Composable () -> Unit = composableLambdaInstance(-2057146023, false, `ComposableSingletons$DalveFenScreensKt$31`) as @Composable () -> Unit
  internal val lambda_127: @Composable () -> Unit = composableLambdaInstance(-233611172, false, `ComposableSingletons$DalveFenScreensKt$32`) as @Composable () -> Unit
  internal val lambda_128: @Composable () -> Unit = composableLambdaInstance(-593508006, false, `ComposableSingletons$DalveFenScreensKt$33`) as @Composable () -> Unit
  internal val lambda_129: @Composable () -> Unit = composableLambdaInstance(1230026845, false, `ComposableSingletons$DalveFenScreensKt$34`) as @Composable () -> Unit
  internal val lambda_130: @Composable () -> Unit = composableLambdaInstance(841106680, false, `ComposableSingletons$DalveFenScreensKt$36`) as @Composable () -> Unit
  internal val lambda_131: @Composable () -> Unit = composableLambdaInstance(696222511, false, `ComposableSingletons$DalveFenScreensKt$37`) as @Composable () -> Unit
  internal val lambda_132: @Composable () -> Unit = composableLambdaInstance(1191356849, false, `ComposableSingletons$DalveFenScreensKt$38`) as @Composable () -> Unit
  internal val lambda_133: @Composable () -> Unit = composableLambdaInstance(84856928, false, `ComposableSingletons$DalveFenScreensKt$39`) as @Composable () -> Unit
  internal val lambda_134: @Composable () -> Unit = composableLambdaInstance(-738712104, false, `ComposableSingletons$DalveFenScreensKt$40`) as @Composable () -> Unit
  internal val lambda_135: @Composable RowScope.() -> Unit = composableLambdaInstance(1319024689, false, `ComposableSingletons$DalveFenScreensKt$41`) as @Composable RowScope.() -> Unit
  internal val lambda_136: @Composable RowScope.() -> Unit = composableLambdaInstance(-1590521408, false, `ComposableSingletons$DalveFenScreensKt$42`) as @Composable RowScope.() -> Unit
  internal val lambda_137: @Composable () -> Unit = composableLambdaInstance(1719993413, false, `ComposableSingletons$DalveFenScreensKt$43`) as @Composable () -> Unit
  internal val lambda_138: @Composable RowScope.() -> Unit = composableLambdaInstance(-811177454, false, `ComposableSingletons$DalveFenScreensKt$44`) as @Composable RowScope.() -> Unit
  internal val lambda_139: @Composable RowScope.() -> Unit = composableLambdaInstance(-1315966728, false, `ComposableSingletons$DalveFenScreensKt$45`) as @Composable RowScope.() -> Unit
  internal val lambda_140: @Composable () -> Unit = composableLambdaInstance(665884886, false, `ComposableSingletons$DalveFenScreensKt$47`) as @Composable () -> Unit
  internal val lambda_141: @Composable RowScope.() -> Unit = composableLambdaInstance(1900204071, false, `ComposableSingletons$DalveFenScreensKt$48`) as @Composable RowScope.() -> Unit
  internal val lambda_142: @Composable () -> Unit = composableLambdaInstance(-1629660946, false, `ComposableSingletons$DalveFenScreensKt$49`) as @Composable () -> Unit
  /**
   * Field names carry only an index. The declared receiver type and the body suffix are therefore
   * the only facts on a line that tell entries apart. Before editing a body, check by its suffix
   * which fields point to it.
   */
  internal val lambda_143: @Composable () -> Unit = composableLambdaInstance(-1015673537, false, `ComposableSingletons$DalveFenScreensKt$50`) as @Composable () -> Unit
  internal val lambda_144: @Composable RowScope.() -> Unit = composableLambdaInstance(1824330391, false, `ComposableSingletons$DalveFenScreensKt$51`) as @Composable RowScope.() -> Unit
  internal val lambda_145: @Composable RowScope.() -> Unit = composableLambdaInstance(-1553532978, false, `ComposableSingletons$DalveFenScreensKt$52`) as @Composable RowScope.() -> Unit
  internal val lambda_146: @Composable RowScope.() -> Unit = composableLambdaInstance(-626778225, false, `ComposableSingletons$DalveFenScreensKt$53`) as @Composable RowScope.() -> Unit
  internal val lambda_147: @Composable RowScope.() -> Unit = composableLambdaInstance(-2101332254, false, `ComposableSingletons$DalveFenScreensKt$54`) as @Composable RowScope.() -> Unit
  internal val lambda_148: @Composable RowScope.() -> Unit = composableLambdaInstance(299976528, false, `ComposableSingletons$DalveFenScreensKt$55`) as @Composable RowScope.() -> Unit
  internal val lambda_149: @Composable RowScope.() -> Unit = composableLambdaInstance(812697721, false, `ComposableSingletons$DalveFenScreensKt$56`) as @Composable RowScope.() -> Unit
  internal val lambda_150: @Composable RowScope.() -> Unit = composableLambdaInstance(762608200, false, `ComposableSingletons$DalveFenScreensKt$58`) as @Composable RowScope.() -> Unit
  internal val lambda_151: @Composable () -> Unit = composableLambdaInstance(-403415155, false, `ComposableSingletons$DalveFenScreensKt$59`) as @Composable () -> Unit
  internal val lambda_152: @Composable () -> Unit = composableLambdaInstance(210572254, false, `ComposableSingletons$DalveFenScreensKt$60`) as @Composable () -> Unit
  internal val lambda_153: @Composable RowScope.() -> Unit = composableLambdaInstance(2038943512, false, `ComposableSingletons$DalveFenScreensKt$61`) as @Composable RowScope.() -> Unit
  internal val lambda_154: @Composable RowScope.() -> Unit = composableLambdaInstance(1988853991, false, `ComposableSingletons$DalveFenScreensKt$62`) as @Composable RowScope.() -> Unit
  internal val lambda_155: @Composable () -> Unit = composableLambdaInstance(822830636, false, `ComposableSingletons$DalveFenScreensKt$63`) as @Composable () -> Unit
  /**
   * Declaration order decides only the order in which these instances are built. No initializer
   * reads another field, so entries can be reordered without changing any key, body or result.
   */
  internal val lambda_156: @Composable () -> Unit = composableLambdaInstance(1962348807, false, `ComposableSingletons$DalveFenScreensKt$64`) as @Composable () -> Unit
  internal val lambda_157: @Composable RowScope.() -> Unit = composableLambdaInstance(-1029777993, false, `ComposableSingletons$DalveFenScreensKt$65`) as @Composable RowScope.() -> Unit
  internal val lambda_158: @Composable RowScope.() -> Unit = composableLambdaInstance(-1079867514, false, `ComposableSingletons$DalveFenScreensKt$66`) as @Composable RowScope.() -> Unit
  internal val lambda_159: @Composable RowScope.() -> Unit = composableLambdaInstance(268752047, false, `ComposableSingletons$DalveFenScreensKt$67`) as @Composable RowScope.() -> Unit
  internal val lambda_160: @Composable RowScope.() -> Unit = composableLambdaInstance(838841406, false, `ComposableSingletons$DalveFenScreensKt$69`) as @Composable RowScope.() -> Unit
  internal val lambda_161: @Composable RowScope.() -> Unit = composableLambdaInstance(1664986071, false, `ComposableSingletons$DalveFenScreensKt$70`) as @Composable RowScope.() -> Unit
  internal val lambda_162: @Composable RowScope.() -> Unit = composableLambdaInstance(1183853542, false, `ComposableSingletons$DalveFenScreensKt$71`) as @Composable RowScope.() -> Unit
  internal val lambda_163: @Composable () -> Unit = composableLambdaInstance(-378808853, false, `ComposableSingletons$DalveFenScreensKt$72`) as @Composable () -> Unit
  internal val lambda_164: @Composable RowScope.() -> Unit = composableLambdaInstance(818003319, false, `ComposableSingletons$DalveFenScreensKt$73`) as @Composable RowScope.() -> Unit
  internal val lambda_165: @Composable RowScope.() -> Unit = composableLambdaInstance(-1081936570, false, `ComposableSingletons$DalveFenScreensKt$74`) as @Composable RowScope.() -> Unit
  internal val lambda_166: @Composable () -> Unit = composableLambdaInstance(-690266997, false, `ComposableSingletons$DalveFenScreensKt$75`) as @Composable () -> Unit
  /**
   * RowScope and plain entries are interleaved with no grouping by type. A search for a free slot
   * of a given shape has to read each line's declared type rather than rely on position.
   */
  internal val lambda_167: @Composable RowScope.() -> Unit = composableLambdaInstance(-1299720702, false, `ComposableSingletons$DalveFenScreensKt$76`) as @Composable RowScope.() -> Unit
  internal val lambda_168: @Composable RowScope.() -> Unit = composableLambdaInstance(1024690075, false, `ComposableSingletons$DalveFenScreensKt$77`) as @Composable RowScope.() -> Unit
  internal val lambda_169: @Composable RowScope.() -> Unit = composableLambdaInstance(-99842575, false, `ComposableSingletons$DalveFenScreensKt$78`) as @Composable RowScope.() -> Unit
  internal val lambda_170: @Composable RowScope.() -> Unit = composableLambdaInstance(-177406436, false, `ComposableSingletons$DalveFenScreensKt$80`) as @Composable RowScope.() -> Unit
  /**
   * lambda_171 closes the list with body $81, the last suffix of the second run that began at
   * lambda_100. A new entry appended after it takes the next field number, lambda_172, with its
   * own key, cast and body reference. No existing line in this object needs to change for that.
   */
  internal val lambda_171: @Composable RowScope.() -> Unit = composableLambdaInstance(-1075614893, false, `ComposableSingletons$DalveFenScreensKt$81`) as @Composable RowScope.() -> Unit
}
