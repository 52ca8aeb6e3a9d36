-- WeDeck offline navdata: schema and a small sample (Beijing, Tianjin, Jinan, Nanjing, Shanghai).
-- NavdataProvider.ensureDatabase runs this script once to create navdata.db.
-- Each statement ends with ";" at the end of a line; lines starting with "--" are comments.
-- Navaid freq: VOR/ILS in 10 kHz units (11470 = 114.70 MHz), NDB in kHz; frequency: MHz (NDB kHz).

CREATE TABLE airports (icao TEXT PRIMARY KEY, name TEXT, lat REAL, lon REAL, elevation INTEGER,
  has_tower INTEGER, runway_count INTEGER, longest_runway TEXT);
CREATE TABLE runways (airport_icao TEXT, ident TEXT, length INTEGER, width INTEGER, heading REAL,
  lat REAL, lon REAL, surface TEXT);
CREATE TABLE navaids (ident TEXT, type TEXT, name TEXT, lat REAL, lon REAL, freq REAL, frequency REAL,
  range_nm REAL, has_dme INTEGER, is_vortac INTEGER, dme_only INTEGER, ils_heading REAL, ils_width REAL,
  ils_has_gs INTEGER);
CREATE TABLE waypoints (ident TEXT, lat REAL, lon REAL, type TEXT, airport_ident TEXT);
CREATE TABLE airways (name TEXT, level TEXT, seq INTEGER, from_ident TEXT, to_ident TEXT,
  from_lat REAL, from_lon REAL, to_lat REAL, to_lon REAL);
CREATE TABLE airspaces (name TEXT, type TEXT, bottom_alt INTEGER, top_alt INTEGER, boundary TEXT);
CREATE TABLE frequencies (airport_icao TEXT, type TEXT, frequency REAL, name TEXT);
CREATE TABLE towers (airport_icao TEXT, lat REAL, lon REAL, frequency REAL);
CREATE TABLE taxiway_nodes (airport_icao TEXT, node_id INTEGER, lat REAL, lon REAL, node_name TEXT);
CREATE TABLE taxiway_edges (airport_icao TEXT, from_node_id INTEGER, to_node_id INTEGER, taxiway_name TEXT,
  restriction TEXT);
CREATE TABLE parkings (airport_icao TEXT, name TEXT, lat REAL, lon REAL, heading REAL);
CREATE TABLE procedures (airport_icao TEXT, type TEXT, name TEXT, runway_ident TEXT);
CREATE TABLE procedure_legs (airport_icao TEXT, proc_type TEXT, proc_name TEXT, runway TEXT, seq INTEGER,
  fix_ident TEXT, leg_type TEXT, fix_type1 TEXT, fix_type2 TEXT, fix_type3 TEXT, lat REAL, lon REAL);
CREATE INDEX idx_runways_apt ON runways(airport_icao);
CREATE INDEX idx_waypoints_ident ON waypoints(ident);
CREATE INDEX idx_navaids_ident ON navaids(ident);
CREATE INDEX idx_legs_proc ON procedure_legs(airport_icao, proc_name);

-- Airports
INSERT INTO airports VALUES ('ZBAA', 'BEIJING CAPITAL', 40.0801, 116.5846, 116, 1, 3, '01');
INSERT INTO airports VALUES ('ZBAD', 'BEIJING DAXING', 39.5098, 116.4105, 98, 1, 2, '17L');
INSERT INTO airports VALUES ('ZBTJ', 'TIANJIN BINHAI', 39.1244, 117.3462, 10, 1, 2, '16R');
INSERT INTO airports VALUES ('ZSJN', 'JINAN YAOQIANG', 36.8572, 117.2160, 76, 1, 1, '01');
INSERT INTO airports VALUES ('ZSNJ', 'NANJING LUKOU', 31.7420, 118.8620, 49, 1, 1, '06');
INSERT INTO airports VALUES ('ZSSS', 'SHANGHAI HONGQIAO', 31.1979, 121.3363, 10, 1, 2, '36L');
INSERT INTO airports VALUES ('ZSPD', 'SHANGHAI PUDONG', 31.1434, 121.8052, 13, 1, 2, '16R');

-- Runways (one row per runway end, lat/lon at the threshold, heading true)
INSERT INTO runways VALUES ('ZBAA', '36L', 10499, 148, 359.6, 40.0600, 116.5860, 'CONC');
INSERT INTO runways VALUES ('ZBAA', '18R', 10499, 148, 179.6, 40.0888, 116.5855, 'CONC');
INSERT INTO runways VALUES ('ZBAA', '36R', 12467, 197, 359.6, 40.0570, 116.6070, 'CONC');
INSERT INTO runways VALUES ('ZBAA', '18L', 12467, 197, 179.6, 40.0912, 116.6065, 'CONC');
INSERT INTO runways VALUES ('ZBAA', '01', 12467, 197, 1.6, 40.0590, 116.6200, 'ASPH');
INSERT INTO runways VALUES ('ZBAA', '19', 12467, 197, 181.6, 40.0930, 116.6215, 'ASPH');
INSERT INTO runways VALUES ('ZBAD', '17L', 12467, 197, 173.0, 39.5450, 116.4000, 'CONC');
INSERT INTO runways VALUES ('ZBAD', '35R', 12467, 197, 353.0, 39.5110, 116.4050, 'CONC');
INSERT INTO runways VALUES ('ZBAD', '11L', 11155, 148, 112.0, 39.5200, 116.3800, 'CONC');
INSERT INTO runways VALUES ('ZBAD', '29R', 11155, 148, 292.0, 39.5090, 116.4150, 'CONC');
INSERT INTO runways VALUES ('ZBTJ', '16L', 10499, 164, 160.0, 39.1400, 117.3400, 'ASPH');
INSERT INTO runways VALUES ('ZBTJ', '34R', 10499, 164, 340.0, 39.1130, 117.3530, 'ASPH');
INSERT INTO runways VALUES ('ZSJN', '01', 11811, 148, 13.0, 36.8420, 117.2110, 'CONC');
INSERT INTO runways VALUES ('ZSJN', '19', 11811, 148, 193.0, 36.8720, 117.2210, 'CONC');
INSERT INTO runways VALUES ('ZSNJ', '06', 11811, 148, 62.0, 31.7340, 118.8420, 'CONC');
INSERT INTO runways VALUES ('ZSNJ', '24', 11811, 148, 242.0, 31.7500, 118.8800, 'CONC');
INSERT INTO runways VALUES ('ZSSS', '36R', 11155, 197, 358.0, 31.1830, 121.3450, 'CONC');
INSERT INTO runways VALUES ('ZSSS', '18L', 11155, 197, 178.0, 31.2130, 121.3440, 'CONC');
INSERT INTO runways VALUES ('ZSSS', '36L', 10827, 197, 358.0, 31.1830, 121.3290, 'CONC');
INSERT INTO runways VALUES ('ZSSS', '18R', 10827, 197, 178.0, 31.2130, 121.3280, 'CONC');
INSERT INTO runways VALUES ('ZSPD', '34L', 13123, 197, 343.0, 31.1260, 121.7850, 'CONC');
INSERT INTO runways VALUES ('ZSPD', '16R', 13123, 197, 163.0, 31.1590, 121.7740, 'CONC');
INSERT INTO runways VALUES ('ZSPD', '34R', 12467, 197, 343.0, 31.1200, 121.8250, 'CONC');
INSERT INTO runways VALUES ('ZSPD', '16L', 12467, 197, 163.0, 31.1560, 121.8140, 'CONC');

-- Airport frequencies (MHz)
INSERT INTO frequencies VALUES ('ZBAA', 'ATIS', 127.6, 'CAPITAL ATIS');
INSERT INTO frequencies VALUES ('ZBAA', 'CLD', 121.95, 'CAPITAL DELIVERY');
INSERT INTO frequencies VALUES ('ZBAA', 'GND', 121.7, 'CAPITAL GROUND');
INSERT INTO frequencies VALUES ('ZBAA', 'TWR', 118.5, 'CAPITAL TOWER');
INSERT INTO frequencies VALUES ('ZBAA', 'APP', 126.1, 'BEIJING APPROACH');
INSERT INTO frequencies VALUES ('ZBAD', 'TWR', 118.7, 'DAXING TOWER');
INSERT INTO frequencies VALUES ('ZBTJ', 'TWR', 118.25, 'BINHAI TOWER');
INSERT INTO frequencies VALUES ('ZSNJ', 'TWR', 118.35, 'LUKOU TOWER');
INSERT INTO frequencies VALUES ('ZSSS', 'ATIS', 127.2, 'HONGQIAO ATIS');
INSERT INTO frequencies VALUES ('ZSSS', 'TWR', 118.1, 'HONGQIAO TOWER');
INSERT INTO frequencies VALUES ('ZSPD', 'ATIS', 127.85, 'PUDONG ATIS');
INSERT INTO frequencies VALUES ('ZSPD', 'GND', 121.65, 'PUDONG GROUND');
INSERT INTO frequencies VALUES ('ZSPD', 'TWR', 118.8, 'PUDONG TOWER');
INSERT INTO frequencies VALUES ('ZSPD', 'APP', 119.75, 'SHANGHAI APPROACH');

-- Towers
INSERT INTO towers VALUES ('ZBAA', 40.0750, 116.5950, 118.5);
INSERT INTO towers VALUES ('ZSSS', 31.1960, 121.3390, 118.1);
INSERT INTO towers VALUES ('ZSPD', 31.1440, 121.8010, 118.8);

-- Navaids: VOR/DME, NDB, ILS
INSERT INTO navaids VALUES ('PEK', 'VOR', 'CAPITAL', 40.0735, 116.6120, 11470, 114.7, 130, 1, 0, 0, 0, 0, 0);
INSERT INTO navaids VALUES ('VYK', 'VOR', 'DAWANGZHUANG', 39.4380, 116.6200, 11310, 113.1, 130, 1, 0, 0, 0, 0, 0);
INSERT INTO navaids VALUES ('YQG', 'VOR', 'YANQING', 40.4000, 115.9500, 11660, 116.6, 130, 1, 0, 0, 0, 0, 0);
INSERT INTO navaids VALUES ('JIG', 'VOR', 'JINAN', 36.8650, 117.2200, 11360, 113.6, 130, 1, 0, 0, 0, 0, 0);
INSERT INTO navaids VALUES ('NJL', 'VOR', 'NANJING', 31.7300, 118.8700, 11460, 114.6, 130, 1, 0, 0, 0, 0, 0);
INSERT INTO navaids VALUES ('SHA', 'VOR', 'HONGQIAO', 31.1970, 121.3500, 11340, 113.4, 130, 1, 0, 0, 0, 0, 0);
INSERT INTO navaids VALUES ('PUD', 'VOR', 'PUDONG', 31.1500, 121.7980, 11480, 114.8, 130, 1, 0, 0, 0, 0, 0);
INSERT INTO navaids VALUES ('DX', 'NDB', 'DAXING', 39.6200, 116.6000, 276, 276, 50, 0, 0, 0, 0, 0, 0);
INSERT INTO navaids VALUES ('CD', 'NDB', 'CHAODI', 39.9700, 116.5900, 260, 260, 50, 0, 0, 0, 0, 0, 0);
INSERT INTO navaids VALUES ('PD', 'NDB', 'PUDONG', 31.0400, 121.8300, 370, 370, 50, 0, 0, 0, 0, 0, 0);
INSERT INTO navaids VALUES ('IBJ', 'ILS', 'ZBAA 36R', 40.0935, 116.6065, 11030, 110.3, 18, 1, 0, 0, 359.6, 4.0, 1);
INSERT INTO navaids VALUES ('IPL', 'ILS', 'ZSPD 34L', 31.1610, 121.7735, 11010, 110.1, 18, 1, 0, 0, 343.0, 4.0, 1);

-- Waypoints (terminal ones carry their airport)
INSERT INTO waypoints VALUES ('ELKUR', 39.0500, 116.8200, 'ENRT', NULL);
INSERT INTO waypoints VALUES ('DOGAR', 38.3000, 117.0100, 'ENRT', NULL);
INSERT INTO waypoints VALUES ('TONIL', 37.5500, 117.1000, 'ENRT', NULL);
INSERT INTO waypoints VALUES ('GUVBA', 39.3500, 117.2000, 'ENRT', NULL);
INSERT INTO waypoints VALUES ('ANDIS', 35.9000, 117.5500, 'ENRT', NULL);
INSERT INTO waypoints VALUES ('LAMEN', 35.0000, 117.8500, 'ENRT', NULL);
INSERT INTO waypoints VALUES ('PIKAS', 34.0000, 118.2000, 'ENRT', NULL);
INSERT INTO waypoints VALUES ('IDKAN', 32.9000, 118.5500, 'ENRT', NULL);
INSERT INTO waypoints VALUES ('AVDIP', 31.6200, 119.6000, 'ENRT', NULL);
INSERT INTO waypoints VALUES ('SASAN', 31.4800, 120.3500, 'ENRT', NULL);
INSERT INTO waypoints VALUES ('DUMET', 31.3500, 121.0000, 'ENRT', NULL);
INSERT INTO waypoints VALUES ('BA611', 39.9900, 116.5800, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('BA612', 39.8000, 116.5900, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('BA621', 39.9900, 116.6100, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('BA622', 39.8000, 116.6300, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('BA631', 40.1600, 116.6000, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('BA641', 40.1600, 116.5500, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('BA651', 39.9900, 116.6300, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('BA701', 39.8000, 116.5000, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('BA702', 39.8600, 116.6070, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('BA703', 39.9700, 116.6070, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('BA712', 39.8600, 116.5860, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('BA713', 39.9700, 116.5860, 'TERM', 'ZBAA');
INSERT INTO waypoints VALUES ('PD401', 30.9500, 121.4500, 'TERM', 'ZSPD');
INSERT INTO waypoints VALUES ('PD402', 30.8870, 121.8700, 'TERM', 'ZSPD');
INSERT INTO waypoints VALUES ('PD403', 31.0304, 121.8191, 'TERM', 'ZSPD');
INSERT INTO waypoints VALUES ('PD411', 31.0000, 121.9500, 'TERM', 'ZSPD');
INSERT INTO waypoints VALUES ('PD412', 30.8810, 121.9100, 'TERM', 'ZSPD');
INSERT INTO waypoints VALUES ('PD413', 31.0244, 121.8591, 'TERM', 'ZSPD');
INSERT INTO waypoints VALUES ('PD421', 31.2600, 121.7300, 'TERM', 'ZSPD');

-- Airways: HIGH A593 Beijing-Nanjing, HIGH W142 Nanjing-Shanghai, LOW W40 (a longer branch)
INSERT INTO airways VALUES ('A593', 'HIGH', 1, 'VYK', 'ELKUR', 39.4380, 116.6200, 39.0500, 116.8200);
INSERT INTO airways VALUES ('A593', 'HIGH', 2, 'ELKUR', 'DOGAR', 39.0500, 116.8200, 38.3000, 117.0100);
INSERT INTO airways VALUES ('A593', 'HIGH', 3, 'DOGAR', 'TONIL', 38.3000, 117.0100, 37.5500, 117.1000);
INSERT INTO airways VALUES ('A593', 'HIGH', 4, 'TONIL', 'JIG', 37.5500, 117.1000, 36.8650, 117.2200);
INSERT INTO airways VALUES ('A593', 'HIGH', 5, 'JIG', 'ANDIS', 36.8650, 117.2200, 35.9000, 117.5500);
INSERT INTO airways VALUES ('A593', 'HIGH', 6, 'ANDIS', 'LAMEN', 35.9000, 117.5500, 35.0000, 117.8500);
INSERT INTO airways VALUES ('A593', 'HIGH', 7, 'LAMEN', 'PIKAS', 35.0000, 117.8500, 34.0000, 118.2000);
INSERT INTO airways VALUES ('A593', 'HIGH', 8, 'PIKAS', 'IDKAN', 34.0000, 118.2000, 32.9000, 118.5500);
INSERT INTO airways VALUES ('A593', 'HIGH', 9, 'IDKAN', 'NJL', 32.9000, 118.5500, 31.7300, 118.8700);
INSERT INTO airways VALUES ('W142', 'HIGH', 1, 'NJL', 'AVDIP', 31.7300, 118.8700, 31.6200, 119.6000);
INSERT INTO airways VALUES ('W142', 'HIGH', 2, 'AVDIP', 'SASAN', 31.6200, 119.6000, 31.4800, 120.3500);
INSERT INTO airways VALUES ('W142', 'HIGH', 3, 'SASAN', 'DUMET', 31.4800, 120.3500, 31.3500, 121.0000);
INSERT INTO airways VALUES ('W40', 'LOW', 1, 'VYK', 'GUVBA', 39.4380, 116.6200, 39.3500, 117.2000);
INSERT INTO airways VALUES ('W40', 'LOW', 2, 'GUVBA', 'TONIL', 39.3500, 117.2000, 37.5500, 117.1000);

-- Airspaces: boundary "lat,lon;lat,lon;..."
INSERT INTO airspaces VALUES ('BEIJING CTR', 'CLASS_C', 0, 6000, '40.30,116.35;40.30,116.85;39.85,116.85;39.85,116.35');
INSERT INTO airspaces VALUES ('ZBP001', 'PROHIBITED', 0, 99999, '39.95,116.34;39.95,116.44;39.87,116.44;39.87,116.34');
INSERT INTO airspaces VALUES ('SHANGHAI CTR', 'CLASS_C', 0, 6000, '31.40,121.20;31.40,121.95;30.95,121.95;30.95,121.20');

-- ZBAA taxiway net and stands
INSERT INTO taxiway_nodes VALUES ('ZBAA', 1, 40.0600, 116.5880, 'A1');
INSERT INTO taxiway_nodes VALUES ('ZBAA', 2, 40.0700, 116.5880, 'A3');
INSERT INTO taxiway_nodes VALUES ('ZBAA', 3, 40.0800, 116.5880, 'A5');
INSERT INTO taxiway_nodes VALUES ('ZBAA', 4, 40.0880, 116.5880, 'A7');
INSERT INTO taxiway_nodes VALUES ('ZBAA', 5, 40.0700, 116.5960, 'B3');
INSERT INTO taxiway_nodes VALUES ('ZBAA', 6, 40.0800, 116.5960, 'B5');
INSERT INTO taxiway_nodes VALUES ('ZBAA', 7, 40.0700, 116.6050, 'C3');
INSERT INTO taxiway_nodes VALUES ('ZBAA', 8, 40.0800, 116.6050, 'C5');
INSERT INTO taxiway_nodes VALUES ('ZBAA', 9, 40.0600, 116.5860, '36L');
INSERT INTO taxiway_nodes VALUES ('ZBAA', 10, 40.0580, 116.6070, '36R');
INSERT INTO taxiway_nodes VALUES ('ZBAA', 11, 40.0720, 116.5990, 'S201');
INSERT INTO taxiway_edges VALUES ('ZBAA', 1, 2, 'A', '');
INSERT INTO taxiway_edges VALUES ('ZBAA', 2, 3, 'A', '');
INSERT INTO taxiway_edges VALUES ('ZBAA', 3, 4, 'A', '');
INSERT INTO taxiway_edges VALUES ('ZBAA', 2, 5, 'A3', '');
INSERT INTO taxiway_edges VALUES ('ZBAA', 3, 6, 'A5', '');
INSERT INTO taxiway_edges VALUES ('ZBAA', 5, 6, 'B', '');
INSERT INTO taxiway_edges VALUES ('ZBAA', 5, 7, 'B3', '');
INSERT INTO taxiway_edges VALUES ('ZBAA', 6, 8, 'B5', '');
INSERT INTO taxiway_edges VALUES ('ZBAA', 7, 8, 'C', '');
INSERT INTO taxiway_edges VALUES ('ZBAA', 9, 1, 'A1', 'runway');
INSERT INTO taxiway_edges VALUES ('ZBAA', 7, 10, 'C1', 'runway');
INSERT INTO taxiway_edges VALUES ('ZBAA', 5, 11, NULL, 'parking');
INSERT INTO parkings VALUES ('ZBAA', '201', 40.0720, 116.5990, 90);
INSERT INTO parkings VALUES ('ZBAA', '202', 40.0740, 116.5990, 90);
INSERT INTO parkings VALUES ('ZBAA', '203', 40.0760, 116.5990, 90);
INSERT INTO parkings VALUES ('ZBAA', '301', 40.0780, 116.6020, 270);
INSERT INTO parkings VALUES ('ZBAA', '518', 40.0650, 116.6000, 0);

-- Procedures. runway_ident: "18R" one runway, "36B" both 36L/36R, "36" no suffix, "" all (approach names carry it)
INSERT INTO procedures VALUES ('ZBAA', 'SID', 'VYK1D', '18L');
INSERT INTO procedures VALUES ('ZBAA', 'SID', 'VYK1D', '18R');
INSERT INTO procedures VALUES ('ZBAA', 'SID', 'VYK1E', '36B');
INSERT INTO procedures VALUES ('ZBAA', 'SID', 'YQG1D', '36');
INSERT INTO procedures VALUES ('ZBAA', 'SID', 'ELK1F', '19');
INSERT INTO procedures VALUES ('ZBAA', 'STAR', 'VYK1A', '');
INSERT INTO procedures VALUES ('ZBAA', 'APPCH', 'I36R', '');
INSERT INTO procedures VALUES ('ZBAA', 'APPCH', 'I36L', '');
INSERT INTO procedures VALUES ('ZSPD', 'STAR', 'SASAN1A', '34L');
INSERT INTO procedures VALUES ('ZSPD', 'STAR', 'SASAN1A', '34R');
INSERT INTO procedures VALUES ('ZSPD', 'STAR', 'DUMET1B', '16R');
INSERT INTO procedures VALUES ('ZSPD', 'APPCH', 'I34L', '');
INSERT INTO procedures VALUES ('ZSPD', 'APPCH', 'I34R', '');
INSERT INTO procedures VALUES ('ZSPD', 'APPCH', 'R16R', '');
INSERT INTO procedures VALUES ('ZSPD', 'APPCH', 'VOR-A', '');

-- Procedure legs: runway '' = common legs. lat/lon 0,0 = resolved by fix_type1..3 from navaids/waypoints.
-- fix_type3 role letters: A = IAF, F = FAF, M = MAPt, H = HOLD.
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'VYK1D', '18R', 1, 'BA611', 'TF', 'WAYPOINT', '', '', 39.9900, 116.5800);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'VYK1D', '18R', 2, 'BA612', 'TF', 'WAYPOINT', '', '', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'VYK1D', '18L', 1, 'BA621', 'TF', 'WAYPOINT', '', '', 39.9900, 116.6100);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'VYK1D', '18L', 2, 'BA622', 'TF', 'WAYPOINT', '', '', 39.8000, 116.6300);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'VYK1D', '', 1, 'DX', 'TF', 'P', 'N', '', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'VYK1D', '', 2, 'VYK', 'TF', 'VOR', '', 'VE', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'VYK1E', '36B', 1, 'BA631', 'TF', 'WAYPOINT', '', '', 40.1600, 116.6000);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'VYK1E', '', 1, 'PEK', 'TF', 'D', ' ', '', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'VYK1E', '', 2, 'VYK', 'TF', 'VOR', '', 'VE', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'YQG1D', '36', 1, 'BA641', 'TF', 'WAYPOINT', '', '', 40.1600, 116.5500);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'YQG1D', '', 1, 'YQG', 'TF', 'VOR', '', 'VE', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'ELK1F', '19', 1, 'BA651', 'TF', 'WAYPOINT', '', '', 39.9900, 116.6300);
INSERT INTO procedure_legs VALUES ('ZBAA', 'SID', 'ELK1F', '', 1, 'ELKUR', 'TF', 'WAYPOINT', '', '', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'STAR', 'VYK1A', '', 1, 'VYK', 'IF', 'VOR', '', 'VE', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'STAR', 'VYK1A', '', 2, 'BA701', 'TF', 'WAYPOINT', '', '', 39.8000, 116.5000);
INSERT INTO procedure_legs VALUES ('ZBAA', 'APPCH', 'I36R', '', 1, 'BA702', 'IF', 'WAYPOINT', '', 'A', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'APPCH', 'I36R', '', 2, 'BA703', 'TF', 'WAYPOINT', '', 'F', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'APPCH', 'I36R', '', 3, 'RW36R', 'TF', 'RUNWAY', '', 'M', 40.0570, 116.6070);
INSERT INTO procedure_legs VALUES ('ZBAA', 'APPCH', 'I36R', '', 4, 'PEK', 'HM', 'VOR', '', 'VH', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'APPCH', 'I36L', '', 1, 'BA712', 'IF', 'WAYPOINT', '', 'A', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'APPCH', 'I36L', '', 2, 'BA713', 'TF', 'WAYPOINT', '', 'F', 0, 0);
INSERT INTO procedure_legs VALUES ('ZBAA', 'APPCH', 'I36L', '', 3, 'RW36L', 'TF', 'RUNWAY', '', 'M', 40.0600, 116.5860);
INSERT INTO procedure_legs VALUES ('ZSPD', 'STAR', 'SASAN1A', '', 1, 'SASAN', 'IF', 'WAYPOINT', '', '', 0, 0);
INSERT INTO procedure_legs VALUES ('ZSPD', 'STAR', 'SASAN1A', '', 2, 'DUMET', 'TF', 'WAYPOINT', '', '', 31.3500, 121.0000);
INSERT INTO procedure_legs VALUES ('ZSPD', 'STAR', 'SASAN1A', '34L', 1, 'PD401', 'TF', 'WAYPOINT', '', '', 30.9500, 121.4500);
INSERT INTO procedure_legs VALUES ('ZSPD', 'STAR', 'SASAN1A', '34R', 1, 'PD411', 'TF', 'WAYPOINT', '', '', 31.0000, 121.9500);
INSERT INTO procedure_legs VALUES ('ZSPD', 'STAR', 'DUMET1B', '', 1, 'DUMET', 'IF', 'WAYPOINT', '', '', 31.3500, 121.0000);
INSERT INTO procedure_legs VALUES ('ZSPD', 'STAR', 'DUMET1B', '16R', 1, 'PD421', 'TF', 'WAYPOINT', '', '', 31.2600, 121.7300);
INSERT INTO procedure_legs VALUES ('ZSPD', 'APPCH', 'I34L', '', 1, 'PD402', 'IF', 'WAYPOINT', '', 'A', 30.8870, 121.8700);
INSERT INTO procedure_legs VALUES ('ZSPD', 'APPCH', 'I34L', '', 2, 'PD403', 'TF', 'WAYPOINT', '', 'F', 0, 0);
INSERT INTO procedure_legs VALUES ('ZSPD', 'APPCH', 'I34L', '', 3, 'RW34L', 'TF', 'RUNWAY', '', 'M', 31.1260, 121.7850);
INSERT INTO procedure_legs VALUES ('ZSPD', 'APPCH', 'I34L', '', 4, 'PUD', 'HM', 'VOR', '', 'VH', 0, 0);
INSERT INTO procedure_legs VALUES ('ZSPD', 'APPCH', 'I34R', '', 1, 'PD412', 'IF', 'WAYPOINT', '', 'A', 30.8810, 121.9100);
INSERT INTO procedure_legs VALUES ('ZSPD', 'APPCH', 'I34R', '', 2, 'PD413', 'TF', 'WAYPOINT', '', 'F', 31.0244, 121.8591);
INSERT INTO procedure_legs VALUES ('ZSPD', 'APPCH', 'I34R', '', 3, 'RW34R', 'TF', 'RUNWAY', '', 'M', 31.1200, 121.8250);
INSERT INTO procedure_legs VALUES ('ZSPD', 'APPCH', 'R16R', '', 1, 'PD421', 'IF', 'WAYPOINT', '', 'A', 31.2600, 121.7300);
INSERT INTO procedure_legs VALUES ('ZSPD', 'APPCH', 'R16R', '', 2, 'RW16R', 'TF', 'RUNWAY', '', 'M', 31.1590, 121.7740);
INSERT INTO procedure_legs VALUES ('ZSPD', 'APPCH', 'VOR-A', '', 1, 'PUD', 'IF', 'VOR', '', 'VA', 0, 0);
INSERT INTO procedure_legs VALUES ('ZSPD', 'APPCH', 'VOR-A', '', 2, 'PD', 'TF', 'P', 'N', 'M', 0, 0);
