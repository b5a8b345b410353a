-- The app's database: one table for each data class. Each statement ends with a semicolon.
CREATE TABLE IF NOT EXISTS bestelling (bestellingid INTEGER PRIMARY KEY, snappic_bestellingenid TEXT, soort TEXT, status TEXT, isaanhetuploaden INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS teksten (tekstid INTEGER PRIMARY KEY, titel TEXT, tekst TEXT);
CREATE TABLE IF NOT EXISTS formaat (formaatid INTEGER PRIMARY KEY, omschrijving TEXT);
CREATE TABLE IF NOT EXISTS gekozenfoto (appfotoid INTEGER PRIMARY KEY, bestellingid INTEGER, data TEXT, orginelebreedte INTEGER DEFAULT 0, orginelehoogte INTEGER DEFAULT 0, geupload INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS gekozenformaat (appformaatid INTEGER PRIMARY KEY, appfotoid INTEGER, formaatid INTEGER, aantal INTEGER DEFAULT 1, uitsnede INTEGER DEFAULT 0, offsetx INTEGER DEFAULT 0, offsety INTEGER DEFAULT 0, breedteuitsnede INTEGER DEFAULT 0, hoogteuitsnede INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS ansichtkaart (appansichtkaartid INTEGER PRIMARY KEY, bestellingid INTEGER, soort INTEGER, tekst TEXT, kleurkader INTEGER, kleurtekst INTEGER);
CREATE TABLE IF NOT EXISTS ansichtkaartfoto (appansichtkaartfotoid INTEGER PRIMARY KEY, appansichtkaartid INTEGER, positie INTEGER, data TEXT, uitsnede INTEGER DEFAULT 0, offsetx INTEGER DEFAULT 0, offsety INTEGER DEFAULT 0, breedteuitsnede INTEGER DEFAULT 0, hoogteuitsnede INTEGER DEFAULT 0, geupload INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS ansichtkaartafleveradres (afleveradresid INTEGER PRIMARY KEY, appansichtkaartid INTEGER, naam TEXT, adres TEXT, huisnummer TEXT, postcode TEXT, plaats TEXT, land TEXT, persoonlijketekst TEXT);
CREATE TABLE IF NOT EXISTS wanddecoratieregel (appid INTEGER PRIMARY KEY, bestellingid INTEGER, veldid INTEGER DEFAULT 0, materiaalid INTEGER, productid INTEGER, uitvoeringid INTEGER, formaatid INTEGER, ontwerpid INTEGER, ophangsysteemid INTEGER, afwerkingid INTEGER, opties TEXT, orientatie TEXT, aantal INTEGER DEFAULT 1, lijnen INTEGER DEFAULT 0, kleurkader TEXT);
CREATE TABLE IF NOT EXISTS wanddecoratieregelfotopositie (fotopositieid INTEGER PRIMARY KEY, kindid INTEGER, positie INTEGER, afbeeldinglocatie TEXT, uitsnede INTEGER DEFAULT 0, offsetx INTEGER DEFAULT 0, offsety INTEGER DEFAULT 0, breedteuitsnede INTEGER DEFAULT 0, hoogteuitsnede INTEGER DEFAULT 0, geupload INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS wanddecoratiemateriaal (materiaalid INTEGER PRIMARY KEY, snappic_wd_materialenid INTEGER);
CREATE TABLE IF NOT EXISTS wanddecoratieproduct (productid INTEGER PRIMARY KEY, snappic_wd_productenid INTEGER);
CREATE TABLE IF NOT EXISTS wanddecoratieuitvoering (uitvoeringid INTEGER PRIMARY KEY, productid INTEGER, snappic_wd_producten_uitvoeringenid INTEGER);
CREATE TABLE IF NOT EXISTS wanddecoratieformaat (formaatid INTEGER PRIMARY KEY, uitvoeringid INTEGER, snappic_wd_producten_formatenid INTEGER);
CREATE TABLE IF NOT EXISTS ontwerp (ontwerpid INTEGER PRIMARY KEY, snappic_ontwerpenid INTEGER);
CREATE TABLE IF NOT EXISTS wanddecoratieophangsysteem (ophangsysteemid INTEGER PRIMARY KEY, snappic_wd_ophangsystemenid INTEGER);
CREATE TABLE IF NOT EXISTS wanddecoratieafwerking (afwerkingid INTEGER PRIMARY KEY, snappic_wd_afwerkingenid INTEGER);
CREATE TABLE IF NOT EXISTS wanddecoratieoptie (optieid INTEGER PRIMARY KEY, snappic_wd_optiesid INTEGER);
