-- Location pack database (data/db.ru), built with: sqlite3 data/db.ru < db.sql
-- Tables and columns are the ones the app's SQL reads. Times are Unix seconds (UTC);
-- ev_dates.day_filter is MM.dd.yyyy. db_locals.sqlite is not here: the app creates it.
BEGIN TRANSACTION;

-- Catalog tree: the one category_type 6 row is the catalog root (CatalogActivity);
-- category_type 7 is a second tree for InfoCatalog.
CREATE TABLE categories (
    cat_id INTEGER PRIMARY KEY,
    name TEXT NOT NULL DEFAULT '',
    parent INTEGER NOT NULL DEFAULT 0,
    category_type INTEGER NOT NULL DEFAULT 0,
    counter_cats INTEGER NOT NULL DEFAULT 0,
    counter_comp INTEGER NOT NULL DEFAULT 0
);
INSERT INTO categories VALUES (1, 'Каталог', 0, 6, 2, 5);
INSERT INTO categories VALUES (10, '01 - Строительство', 1, 0, 1, 3);
INSERT INTO categories VALUES (11, 'Кровля и фасады', 10, 0, 0, 2);
INSERT INTO categories VALUES (20, '02 - Энергетика', 1, 0, 0, 2);
INSERT INTO categories VALUES (2, 'Гостиницы', 0, 7, 0, 3);

CREATE TABLE companies (
    comp_id INTEGER PRIMARY KEY,
    name TEXT NOT NULL DEFAULT '',
    featured INTEGER NOT NULL DEFAULT 0,
    bolded INTEGER NOT NULL DEFAULT 0,
    icon TEXT NOT NULL DEFAULT ''
);
INSERT INTO companies VALUES (101, 'АльфаСтрой', 1, 1, 'c101.png');
INSERT INTO companies VALUES (102, 'Бета Энерго', 1, 0, 'c102.png');
INSERT INTO companies VALUES (103, 'Вектор Кровля', 0, 0, 'c103.png');
INSERT INTO companies VALUES (104, 'Гамма Солар', 0, 0, 'c104.png');
INSERT INTO companies VALUES (105, 'Дельта Бетон', 0, 0, 'c105.png');
INSERT INTO companies VALUES (106, 'Гостиница Выставочная', 1, 0, '');
INSERT INTO companies VALUES (107, 'Отель Парк', 0, 0, '');
INSERT INTO companies VALUES (108, 'Хостел Центр', 0, 0, '');

CREATE TABLE cat_to_comp (
    cat_id INTEGER NOT NULL,
    comp_id INTEGER NOT NULL
);
INSERT INTO cat_to_comp VALUES (1, 101);
INSERT INTO cat_to_comp VALUES (1, 102);
INSERT INTO cat_to_comp VALUES (1, 103);
INSERT INTO cat_to_comp VALUES (1, 104);
INSERT INTO cat_to_comp VALUES (1, 105);
INSERT INTO cat_to_comp VALUES (10, 101);
INSERT INTO cat_to_comp VALUES (10, 103);
INSERT INTO cat_to_comp VALUES (10, 105);
INSERT INTO cat_to_comp VALUES (11, 101);
INSERT INTO cat_to_comp VALUES (11, 103);
INSERT INTO cat_to_comp VALUES (20, 102);
INSERT INTO cat_to_comp VALUES (20, 104);
INSERT INTO cat_to_comp VALUES (2, 106);
INSERT INTO cat_to_comp VALUES (2, 107);
INSERT INTO cat_to_comp VALUES (2, 108);

-- Favourites, filled by the app.
CREATE TABLE comp_fav (
    comp_id INTEGER NOT NULL
);

-- Pavilions: dest_id is the map destination (bin/MAP gives its floor), level the floor.
CREATE TABLE pavilions (
    name_id TEXT NOT NULL,
    main_name TEXT NOT NULL DEFAULT '',
    dest_id INTEGER NOT NULL,
    level INTEGER NOT NULL DEFAULT 1,
    location_id TEXT NOT NULL DEFAULT ''
);
INSERT INTO pavilions VALUES ('pav1', 'Павильон 1', 501, 1, 'VNJ1ZMUBJT');
INSERT INTO pavilions VALUES ('pav2', 'Павильон 2', 502, 1, 'VNJ1ZMUBJT');
INSERT INTO pavilions VALUES ('pav3', 'Павильон 3', 503, 2, 'VNJ1ZMUBJT');
INSERT INTO pavilions VALUES ('pav4', 'Павильон 4', 504, 2, 'VNJ1ZMUBJT');
INSERT INTO pavilions VALUES ('hall', 'Конференц-зал', 505, 2, 'VNJ1ZMUBJT');

CREATE TABLE pav_to_comp (
    pav_name_id TEXT NOT NULL,
    comp_id INTEGER NOT NULL,
    level INTEGER NOT NULL DEFAULT 1,
    location_id TEXT NOT NULL DEFAULT ''
);
INSERT INTO pav_to_comp VALUES ('pav1', 101, 1, 'VNJ1ZMUBJT');
INSERT INTO pav_to_comp VALUES ('pav1', 103, 1, 'VNJ1ZMUBJT');
INSERT INTO pav_to_comp VALUES ('pav2', 102, 1, 'VNJ1ZMUBJT');
INSERT INTO pav_to_comp VALUES ('pav3', 104, 2, 'VNJ1ZMUBJT');
INSERT INTO pav_to_comp VALUES ('pav4', 105, 2, 'VNJ1ZMUBJT');

CREATE TABLE pav_to_ev (
    pav_name_id TEXT NOT NULL,
    ev_id INTEGER NOT NULL
);
INSERT INTO pav_to_ev VALUES ('hall', 201);
INSERT INTO pav_to_ev VALUES ('hall', 202);
INSERT INTO pav_to_ev VALUES ('pav2', 203);
INSERT INTO pav_to_ev VALUES ('hall', 204);
INSERT INTO pav_to_ev VALUES ('pav1', 205);
INSERT INTO pav_to_ev VALUES ('hall', 206);

-- Events: start_time/end_time in Unix seconds (UTC, shown as UTC), str_time '' unless a
-- free-text time replaces them; day_filter MM.dd.yyyy; theme_filter the theme name.
-- 10.14.2015 starts at 1444780800, 10.15.2015 at 1444867200.
CREATE TABLE ev_dates (
    ev_id INTEGER NOT NULL,
    title TEXT NOT NULL DEFAULT '',
    description TEXT NOT NULL DEFAULT '',
    start_time INTEGER NOT NULL DEFAULT -1,
    end_time INTEGER NOT NULL DEFAULT -1,
    str_time TEXT NOT NULL DEFAULT '',
    day_filter TEXT NOT NULL DEFAULT '',
    theme_filter TEXT NOT NULL DEFAULT ''
);
INSERT INTO ev_dates VALUES (201, 'Открытие выставки', 'Торжественная церемония открытия.', 1444816800, 1444820400, '', '10.14.2015', 'Бизнес');
INSERT INTO ev_dates VALUES (202, 'Технологии BIM в строительстве', 'Семинар о цифровом проектировании.', 1444822200, 1444825800, '', '10.14.2015', 'Технологии');
INSERT INTO ev_dates VALUES (203, 'Энергия будущего', 'Круглый стол о солнечной энергетике.', 1444831200, 1444836600, '', '10.14.2015', 'Технологии');
INSERT INTO ev_dates VALUES (204, 'Деловой ужин', 'Встреча участников выставки.', 1444845600, 1444852800, '', '10.14.2015', 'Бизнес');
INSERT INTO ev_dates VALUES (205, 'Кровельные решения', 'Мастер-класс по монтажу кровли.', 1444901400, 1444905000, '', '10.15.2015', 'Технологии');
INSERT INTO ev_dates VALUES (206, 'Закрытие выставки', 'Подведение итогов и награждение.', 1444924800, 1444928400, '', '10.15.2015', 'Бизнес');

CREATE TABLE ev_fav (
    ev_id INTEGER NOT NULL
);

-- Info tree: parent 0 = top level, shown in sort order; a row with count 0 and a link opens
-- data/html/<link>, any other row opens its children.
CREATE TABLE info_categories (
    cat_id INTEGER PRIMARY KEY,
    parent INTEGER NOT NULL DEFAULT 0,
    name TEXT NOT NULL DEFAULT '',
    link TEXT NOT NULL DEFAULT '',
    count INTEGER NOT NULL DEFAULT 0,
    sort INTEGER NOT NULL DEFAULT 0
);
INSERT INTO info_categories VALUES (1, 0, 'О выставке', 'info_expo.html', 0, 1);
INSERT INTO info_categories VALUES (2, 0, 'Как добраться', '', 2, 3);
INSERT INTO info_categories VALUES (3, 0, 'Сервисы', '', 2, 2);
INSERT INTO info_categories VALUES (21, 2, 'На метро', 'info_metro.html', 0, 1);
INSERT INTO info_categories VALUES (22, 2, 'На автомобиле', '', 2, 2);
INSERT INTO info_categories VALUES (221, 22, 'Парковка', 'info_parking.html', 0, 1);
INSERT INTO info_categories VALUES (222, 22, 'Такси', 'info_taxi.html', 0, 2);
INSERT INTO info_categories VALUES (31, 3, 'Питание', 'info_food.html', 0, 2);
INSERT INTO info_categories VALUES (32, 3, 'Wi-Fi', 'info_wifi.html', 0, 1);

-- Adverts, shown in position order; -1 / '' mean no target. AdsSpinner loads
-- data/ads/<name>@2x.<ext> for image_file <name>.<ext>.
CREATE TABLE ads (
    ad_id INTEGER PRIMARY KEY,
    image_file TEXT NOT NULL DEFAULT '',
    company_id INTEGER NOT NULL DEFAULT -1,
    event_id INTEGER NOT NULL DEFAULT -1,
    href TEXT NOT NULL DEFAULT '',
    position INTEGER NOT NULL DEFAULT 0
);
INSERT INTO ads VALUES (1, 'ad_event.png', -1, 201, '', 2);
INSERT INTO ads VALUES (2, 'ad_web.png', -1, -1, 'example.com', 3);
INSERT INTO ads VALUES (3, 'ad_company.png', 101, -1, '', 1);

-- Full-text search (FTS4, snippet()); the app upper-cases the typed text, so the tokenizer
-- folds case for Cyrillic too. cat_type '4' marks a company row the search can open.
CREATE VIRTUAL TABLE comp_search USING fts4(comp_id, title, descr, cat_type, tokenize=unicode61);
INSERT INTO comp_search VALUES (101, 'АльфаСтрой', 'Генеральный подрядчик, проектирование BIM, кровля и фасады.', '4');
INSERT INTO comp_search VALUES (102, 'Бета Энерго', 'Энергия для промышленности: подстанции и кабельные сети.', '4');
INSERT INTO comp_search VALUES (103, 'Вектор Кровля', 'Кровельные материалы и монтаж кровли.', '4');
INSERT INTO comp_search VALUES (104, 'Гамма Солар', 'Солнечные панели Solar и накопители энергии.', '4');
INSERT INTO comp_search VALUES (105, 'Дельта Бетон', 'Товарный бетон и железобетонные изделия.', '4');
INSERT INTO comp_search VALUES (106, 'Гостиница Выставочная', 'Гостиница рядом с выставкой, 120 номеров.', '4');
INSERT INTO comp_search VALUES (107, 'Отель Парк', 'Отель в парковой зоне, трансфер на выставку.', '4');
INSERT INTO comp_search VALUES (108, 'Хостел Центр', 'Недорогое размещение в центре города.', '4');

CREATE VIRTUAL TABLE event_search USING fts4(id_ev, title, descr, speakers, organizers, tokenize=unicode61);
INSERT INTO event_search VALUES (201, 'Открытие выставки', 'Торжественная церемония открытия.', 'Иван Петров', 'Дирекция выставки');
INSERT INTO event_search VALUES (202, 'Технологии BIM в строительстве', 'Семинар о цифровом проектировании.', 'Анна Смирнова', 'АльфаСтрой');
INSERT INTO event_search VALUES (203, 'Энергия будущего', 'Круглый стол о солнечной энергетике.', 'Олег Кузнецов', 'Бета Энерго');
INSERT INTO event_search VALUES (204, 'Деловой ужин', 'Встреча участников выставки.', 'Мария Иванова', 'Дирекция выставки');
INSERT INTO event_search VALUES (205, 'Кровельные решения', 'Мастер-класс по монтажу кровли.', 'Сергей Волков', 'Вектор Кровля');
INSERT INTO event_search VALUES (206, 'Закрытие выставки', 'Подведение итогов и награждение.', 'Иван Петров', 'Дирекция выставки');

COMMIT;
