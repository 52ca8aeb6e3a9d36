package com.jalvilia.wedeck.shared.xplane

/**
 * Lookup indices and subscription definitions live together. Every CoreDataRefs value must equal
 * some DataRefDef id in DATAREFS. The ids are unique but sparse (22–29 and 32–33 are unused), so
 * an index is not a list position. Packet headers are four ASCII letters followed by a NUL, five
 * characters in all.
 */
object XPlaneConstants {

    // ===============================
    // --- UDP 端口常量 (Port Constants) ---
    // ===============================

    // X-Plane的默认UDP接收端口
    const val DEFAULT_PORT = 49000

    // 默认数据频率 (每秒发送次数)
    const val DEFAULT_FREQ = 5

    // ===============================
    // --- 数据引用（DataRef）索引表 ---
    // ===============================

    /**
     * 核心数据引用索引，用于快速查找
     * 每个索引对应不同的航空数据类型
     */
    object CoreDataRefs {
        // 位置信息
        const val LATITUDE = 0          // 纬度
        /**
         * Indices 0–2 match the first three DATAREFS entries, which all read
         * sim/flightmodel/position paths.
         */
        const val LONGITUDE = 1         // 经度
        /**
         * This is the flight model's position elevation. It is separate from ALT_INDICATED, which
         * is what the altimeter reads.
         */
        const val ELEVATION = 2         // 海拔高度(米)
        /**
         * Id 21 sits in DATAREFS after the engine count, not in the position group. It reads the
         * pilot-side altimeter gauge, so the value follows the barometer setting.
         */
        const val ALT_INDICATED = 21    // MSL (Pressure Altitude) feet

        // 速度信息
        const val IAS = 3               // 指示空速(节)
        const val TAS = 4               // 真空速(节)
        const val GROUNDSPEED = 5       // 地速(节)
        /**
         * Reads the pilot-side cockpit gauge rather than a flight model value, so it is what the
         * VSI shows.
         */
        const val VVI = 6               // 垂直速度(英尺/分钟)
        /**
         * Mach is 16, not next to the speed group 3–6. In DATAREFS it follows hpath (15), so the
         * number must stay in step with that entry.
         */
        const val MACH = 16             // 马赫数 (Mach Number)

        // 航向信息
        const val MAG_HEADING = 7       // 磁航向
        /**
         * Magnetic and true heading differ by the local magnetic variation, so the two are
         * subscribed separately.
         */
        const val TRUE_HEADING = 8      // 真航向

        // 姿态信息
        const val PITCH = 9             // 俯仰角
        /**
         * PITCH maps to theta (9) and BANK to phi (10). Swapping these ids would swap the attitude
         * axes.
         */
        const val BANK = 10             // 横滚角

        // 燃油信息
        const val TOTAL_FUEL = 11       // 总燃油重量

        // 飞机状态
        const val GEAR = 12             // 起落架状态
        /**
         * Declared before FLAPS but numbered 14. Only the value matters, and it must match the
         * failures/onground entry.
         */
        const val ON_GROUND = 14        // 地面状态
        /**
         * 13 points at flaprat, a flap ratio rather than a detent position.
         */
        const val FLAPS = 13            // 襟翼位置

    }

    // ===============================
    // --- 所有数据引用定义 (Data References) ---
    // ===============================

    /**
     * 所有可订阅的数据引用列表
     * 每个DataRef包含索引和完整的X-Plane路径
     */
    val DATAREFS = listOf(
        // 基础飞行参数 (Basic Flight Data)
        DataRefDef(0, "sim/flightmodel/position/latitude"),    // 纬度
        DataRefDef(1, "sim/flightmodel/position/longitude"),   // 经度
        DataRefDef(2, "sim/flightmodel/position/elevation"),   // 海拔
        DataRefDef(3, "sim/flightmodel/position/indicated_airspeed"),  // 指示空速
        DataRefDef(4, "sim/flightmodel/position/true_airspeed"),       // 真空速
        DataRefDef(5, "sim/flightmodel/position/groundspeed"),         // 地速
        DataRefDef(6, "sim/cockpit2/gauges/indicators/vvi_fpm_pilot"), // 垂直速度
        DataRefDef(7, "sim/flightmodel/position/mag_psi"),             // 磁航向
        DataRefDef(8, "sim/flightmodel/position/true_psi"),            // 真航向
        DataRefDef(9, "sim/flightmodel/position/theta"),               // 俯仰
        DataRefDef(10, "sim/flightmodel/position/phi"),                // 横滚

        // 燃油和重量相关 (Fuel and Weight Data)
        DataRefDef(11, "sim/flightmodel/fuel/total_fuel_kgs"),         // 总燃油重量
        
        // 飞机配置 (Aircraft Configuration)
        DataRefDef(12, "sim/flightmodel/gear/deploy_ratio"),           // 起落架状态
        DataRefDef(13, "sim/flightmodel/controls/flaprat"),            // 襟翼比例
        DataRefDef(14, "sim/flightmodel/failures/onground"),           // 地面状态
        DataRefDef(15, "sim/flightmodel/position/hpath"),              // 航迹角
        DataRefDef(16, "sim/flightmodel/position/machno"),             // 马赫数
        DataRefDef(17, "sim/flightmodel/position/y_agl"),              // 距地高度
        
        // 引擎数据 (Engine Data)
        DataRefDef(18, "sim/flightmodel/engine/ENGN_thro[0]"),         // 1发油门
        DataRefDef(19, "sim/flightmodel/engine/ENGN_thro[1]"),         // 2发油门
        DataRefDef(20, "sim/aircraft/engine/acf_num_engines"),          // 发动机数量
        DataRefDef(21, "sim/cockpit2/gauges/indicators/altitude_ft_pilot"), // 高度表
        
        // 引擎详细数据 (Detailed Engine Data) 
        DataRefDef(30, "sim/flightmodel/engine/ENGN_N1_[0]"),  // 1发N1转速
        DataRefDef(31, "sim/flightmodel/engine/ENGN_N1_[1]"),  // 2发N1转速
        DataRefDef(34, "sim/flightmodel/engine/ENGN_EGT_c[0]"), // 1发EGT
        DataRefDef(35, "sim/flightmodel/engine/ENGN_EGT_c[1]"), // 2发EGT
        DataRefDef(38, "sim/flightmodel/engine/ENGN_FF_[0]"),   // 1发燃油流量
        DataRefDef(39, "sim/flightmodel/engine/ENGN_FF_[1]"),   // 2发燃油流量
        DataRefDef(42, "sim/flightmodel/engine/ENGN_running[0]"), // 1发运行状态
        DataRefDef(43, "sim/flightmodel/engine/ENGN_running[1]"), // 2发运行状态

        // 自动驾驶相关 (Autopilot)
        DataRefDef(70, "sim/cockpit/autopilot/autopilot_mode"),      // AP模式
        DataRefDef(71, "sim/cockpit/autopilot/heading_mag"),         // AP航向
        DataRefDef(72, "sim/cockpit/autopilot/altitude"),            // AP高度
        DataRefDef(73, "sim/cockpit2/autopilot/airspeed_dial_kts"),  // AP空速
        DataRefDef(74, "sim/cockpit/autopilot/vertical_velocity"),   // AP垂直速度
        
        // 通信导航 (Communication and Navigation)
        DataRefDef(60, "sim/cockpit/radios/nav1_freq_hz"),          // NAV1频率
        DataRefDef(64, "sim/cockpit/radios/com1_freq_hz"),          // COM1频率
        DataRefDef(69, "sim/cockpit/radios/transponder_code"),      // 应答机编码
        
        // 燃油详细数据 (Detailed Fuel Data)
        DataRefDef(92, "sim/flightmodel/weight/m_fuel[0]"),         // 油箱0燃油量
        DataRefDef(93, "sim/flightmodel/weight/m_fuel[1]"),         // 油箱1燃油量
        DataRefDef(94, "sim/flightmodel/weight/m_fuel[2]"),         // 油箱2燃油量
        DataRefDef(95, "sim/flightmodel/weight/m_fuel[3]"),         // 油箱3燃油量
        DataRefDef(96, "sim/flightmodel/weight/m_fuel[4]"),         // 油箱4燃油量
        DataRefDef(97, "sim/flightmodel/weight/m_fuel[5]"),         // 油箱5燃油量
        DataRefDef(98, "sim/flightmodel/weight/m_fuel[6]"),         // 油箱6燃油量
        DataRefDef(99, "sim/flightmodel/weight/m_fuel[7]"),         // 油箱7燃油量
        DataRefDef(100, "sim/flightmodel/weight/m_fuel[8]"),        // 油箱8燃油量

        // 飞机信息 (Aircraft Information)
        DataRefDef(110, "sim/aircraft/view/acf_ICAO"),         // 机型ICAO代码
        DataRefDef(111, "sim/aircraft/view/acf_tailnum"),      // 机尾号
        
        // 飞行状态 (Flight State)
        DataRefDef(120, "sim/flightmodel/forces/g_nrml"),             // 法向过载
        
        // 最大燃油 (Max Fuel Capacity)
        DataRefDef(130, "sim/aircraft/weight/acf_m_fuel_tot"),        // 最大总燃油重量
        
        // 各油箱最大容量 (Max Tank Capacity)
        DataRefDef(131, "sim/aircraft/overflow/acf_tank_rat[0]"),     // 油箱0最大容量
        DataRefDef(132, "sim/aircraft/overflow/acf_tank_rat[1]"),     // 油箱1最大容量
        DataRefDef(133, "sim/aircraft/overflow/acf_tank_rat[2]"),     // 油箱2最大容量
        DataRefDef(134, "sim/aircraft/overflow/acf_tank_rat[3]"),     // 油箱3最大容量
        DataRefDef(135, "sim/aircraft/overflow/acf_tank_rat[4]"),     // 油箱4最大容量
        DataRefDef(136, "sim/aircraft/overflow/acf_tank_rat[5]"),     // 油箱5最大容量
        DataRefDef(137, "sim/aircraft/overflow/acf_tank_rat[6]"),     // 油箱6最大容量
        DataRefDef(138, "sim/aircraft/overflow/acf_tank_rat[7]"),     // 油箱7最大容量
        DataRefDef(139, "sim/aircraft/overflow/acf_tank_rat[8]"),     // 油箱8最大容量

        // 气象数据 (Weather - Environment)
        DataRefDef(140, "sim/weather/temperature_ambient_c"),           // 环境温度 ℃
        DataRefDef(141, "sim/weather/wind_direction_degt"),             // 风向 度
        DataRefDef(142, "sim/weather/wind_speed_kt"),                   // 风速 节
        DataRefDef(144, "sim/weather/barometer_sea"),                  // 海平面气压
        DataRefDef(145, "sim/cockpit2/gauges/actuators/barometer_setting_in_hg_pilot"), // 气压表设定 (inHg)
    )

    // ===============================
    // --- 数据包格式定义 (Packet Headers) ---
    // ===============================

    /** 位置数据包头部标识 */
    const val POSI_HEADER = "POSI\u0000"

    /** 数据引用写入包头部标识 */
    const val DREF_HEADER = "DREF\u0000"

    /** PREL 数据包头部标识 */
    const val PREL_HEADER = "PREL\u0000"

    /** 数据引用请求包头部标识 */
    const val RREF_HEADER = "RREF\u0000"

    /** 命令包头部标识 */
    const val CMND_HEADER = "CMND\u0000"

    // ===============================
    // --- 内部数据结构 (Internal Data Classes) ---
    // ===============================

    /**
     * 数据引用定义类
     * @param id DataRef的索引ID
     * @param name X-Plane中的完整路径名称
     */
    data class DataRefDef(val id: Int, val name: String)
}
