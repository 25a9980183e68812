#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: blank placeholder art (flat colour
images), sprite groups (.obj), strings (ru.str), animations (.anm3), movies (.mov3), level
tables (1.geo), maps (.dmp2) and silent tunes (.mid). Run from the project's root; logo.jpg needs
ImageMagick's convert. The formats are those that TextRenderer.loadFont, Resources.loadStrings,
Resources.loadTables, Animation and Camera read."""
import os, struct, subprocess, zlib

OUT = "src/main/resources"


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def i32(*values):
    return b"".join(struct.pack("<i", v) for v in values)


def text(s):
    b = s.encode("cp1251")
    return i32(len(b)) + b


def png(name, width, height, boxes, background=(0, 0, 0)):
    """A flat colour image: a background with flat colour boxes (x, y, w, h, colour)."""
    rows = [[background] * width for _ in range(height)]
    for x, y, w, h, colour in boxes:
        for yy in range(y, y + h):
            rows[yy][x:x + w] = [colour] * w
    raw = b"".join(b"\0" + bytes(c for px in row for c in px) for row in rows)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Sheet:
    """Frames by index, laid out in rows of one image; each frame a flat colour box."""

    def __init__(self, image):
        self.image, self.frames, self.x, self.y, self.row = image, {}, 0, 0, 0

    def add(self, index, w, h, colour):
        if self.x + w > 256:
            self.x, self.y, self.row = 0, self.y + self.row, 0
        self.frames[index] = (self.x, self.y, w, h, colour)
        self.x, self.row = self.x + w, max(self.row, h)

    def save(self):
        boxes = list(self.frames.values())
        png(self.image, max(x + w for x, y, w, h, c in boxes), max(y + h for x, y, w, h, c in boxes), boxes)

    def size(self, index):
        return self.frames[index][2:4]


def group(name, sheets):
    data = text(sheets[0].image) + i32(len(sheets))
    for s in sheets:
        s.save()
        data += text(s.image) + i32(len(s.frames))
        for index, (x, y, w, h, c) in sorted(s.frames.items()):
            data += i32(index, x, y, w, h)
    write(name, data)


DARK, LIGHT, PAPER, FRAME, MARK = (48, 32, 16), (230, 230, 210), (200, 184, 138), (120, 90, 50), (180, 40, 30)

# ---- font: the glyph frames of TextRenderer.glyphIndex1-3 ----
font = Sheet("font.png")
for first, count, w, h, colour in ((1, 32, 7, 10, DARK), (33, 32, 6, 8, DARK), (65, 10, 6, 10, DARK),
                                   (301, 24, 3, 6, DARK), (95, 11, 6, 10, DARK),
                                   (121, 32, 6, 8, LIGHT), (207, 10, 6, 9, LIGHT), (331, 24, 3, 5, LIGHT)):
    for i in range(first, first + count):
        font.add(i, w, h, colour)
group("gfx_font.obj", [font])

# ---- interface: frames, tiles, bars and marks that GameScreen, Dialog, SliderWidget and BattleScreen draw ----
ui = Sheet("interface_win.png")
sizes = {1: (16, 2, FRAME), 28: (8, 2, FRAME), 30: (10, 6, MARK), 31: (10, 6, MARK), 32: (10, 6, MARK),
         68: (10, 6, MARK), 69: (10, 6, MARK), 11: (8, 8, MARK), 37: (8, 12, MARK), 12: (20, 14, MARK),
         13: (20, 14, MARK), 42: (16, 30, FRAME), 46: (16, 4, FRAME), 47: (16, 4, FRAME), 54: (8, 4, FRAME),
         64: (8, 4, FRAME), 67: (8, 4, FRAME), 89: (8, 24, FRAME), 90: (8, 24, MARK), 91: (16, 40, PAPER),
         92: (40, 6, FRAME), 93: (40, 6, MARK), 96: (16, 16, FRAME), 20: (8, 8, MARK), 3: (24, 6, FRAME),
         9: (24, 6, FRAME), 5: (6, 24, FRAME), 6: (6, 24, FRAME), 49: (56, 8, FRAME), 51: (56, 32, PAPER),
         52: (8, 32, FRAME), 53: (8, 32, FRAME)}
for i in range(0, 100):
    w, h, colour = sizes.get(i, (60, 32, PAPER) if 40 <= i <= 44 else (56, 8, FRAME) if 55 <= i <= 59 else
                             (8, 8, FRAME) if 48 <= i <= 63 else (6, 6, FRAME) if 2 <= i <= 9 else (8, 8, MARK))
    ui.add(i, w, h, colour)
group("interface.obj", [ui])

# ---- weapons and traps: pictures, icons and marks of the weapon list, shop and battle ----
sheets = []
for image, colour in (("weapon.png", (90, 90, 110)), ("lovushki.png", (110, 80, 60)), ("weapon_interface.png", (90, 90, 110))):
    s = Sheet(image)
    for i in range(13):
        s.add(i, *((12, 12, MARK) if i < 6 and image != "lovushki.png" else (36, 28, colour)))
    sheets.append(s)
group("weapon.obj", sheets)

# ---- animations: one sheet each, frames 0 and 1 for the two steps of every animation ----
ANIM_SHEETS = {"geroi": (12, 24, (40, 90, 40)), "interface": (12, 12, MARK), "lovywki": (18, 12, (110, 80, 60)),
               "vzriv": (24, 24, (230, 140, 20)), "zombi": (12, 22, (100, 140, 90)), "blood": (10, 6, (150, 10, 10)),
               "fire": (12, 16, (240, 90, 10)), "shot": (4, 4, (250, 250, 120))}
anim_sheets = []
for name, (w, h, colour) in ANIM_SHEETS.items():
    s = Sheet("a_" + name + ".png")
    s.add(0, w, h, colour)
    s.add(1, w, h - 2, tuple(c * 3 // 4 for c in colour))
    anim_sheets.append(s)
load = Sheet("a_load.png")
load.add(0, 100, 16, (60, 60, 60))
for i in range(1, 5):
    load.add(i, 25 * i, 16, MARK)
anim_sheets.append(load)
group("anim.obj", anim_sheets)


def animation(name, frames, cues=()):
    """frames: (time, [(sheet, frame, dx, dy)], {locator: (x, y)})"""
    data = text(name) + i32(len(frames))
    for time, pieces, locators in frames:
        data += i32(time, len(pieces)) + b"".join(i32(*p) for p in pieces) + i32(len(locators))
        for locator, (x, y) in locators.items():
            data += text(locator) + i32(x, y)
    return data + i32(len(cues)) + b"".join(i32(t) + text(k) for t, k in cues)


def anm(file, sheets, animations):
    write(file, i32(len(sheets)) + b"".join(text(g) + text(i) for g, i in sheets)
          + i32(len(animations)) + b"".join(animations))


POINTS = {"LOCATOR": (0, 0), "LFIRE": (8, -18), "L_HEAT": (0, -18), "L_BODY": (0, -10)}
for file, sheet in (("geroi", "geroi"), ("geroi_min", "geroi"), ("interface", "interface"), ("lovywki", "lovywki"),
                    ("vzriv", "vzriv"), ("Zombi1", "zombi"), ("Zombi2", "zombi"), ("Zombi3", "zombi"),
                    ("Zombi4", "zombi"), ("blood", "blood"), ("fire", "fire")):
    w, h, colour = ANIM_SHEETS[sheet]
    steps = [(250, [(0, i % 2, -(w // 2), -h)], POINTS) for i in range(4)]
    if file == "geroi":
        # the hero's shots (kind 4) fly as small sparks
        shot = [(250, [(1, i % 2, -2, -2)], POINTS) for i in range(4)]
        anm(file + ".anm3", [("anim.obj", "a_geroi.png"), ("anim.obj", "a_shot.png")],
            [animation(str(n), shot if 46 <= n <= 49 else steps) for n in range(1, 98)])
    else:
        anm(file + ".anm3", [("anim.obj", "a_" + sheet + ".png")], [animation(str(n), steps) for n in range(1, 98)])
anm("load.anm3", [("anim.obj", "a_load.png")],
    [animation("2", [(1000, [(0, 0, 0, 0)], {})]),
     animation("1", [(250, [(0, i, 0, 0)], {}) for i in range(1, 5)])])

# ---- strings: Resources.loadStrings' format, a big-endian count, then each string and a zero ----
STRINGS = {
    1: "Поражение", 2: "Новая игра", 3: "Помощь", 4: "Рекорды", 5: "Настройки", 6: "Об игре", 8: "Выход",
    11: "Да", 12: "Нет", 22: "Включить звук?", 23: "Выйти из игры?", 24: "Продолжить", 25: "Главное меню",
    26: "Звук:", 27: "Уровень пройден", 29: "Сложность", 31: "Подсказки:", 33: "Легко", 34: "Нормально",
    35: "Трудно", 36: "вкл.", 37: "выкл.", 204: "Полоски жизни:", 205: "Цена: ", 206: "Покупки",
    207: "Ставим ловушку", 208: "Расстановка", 209: "Бой", 214: "Убито зомби:", 215: "Золото:", 216: "Счёт:",
    217: "Не хватает золота на эту ловушку.", 218: "Золото кончилось. Пора в бой!",
    219: "Больше пятнадцати ловушек поставить нельзя.",
    221: "Пистолет", 222: "Дробовик", 223: "Винтовка", 224: "Автомат", 225: "Пулемёт", 226: "Гранатомёт",
    227: "Огнемёт",
    229: "Надёжный пистолет. Бьёт слабо, но перезаряжается быстро.",
    230: "Дробовик. Разносит зомби вблизи, но долго перезаряжается.",
    231: "Винтовка. Мощный выстрел издалека.",
    232: "Автомат. Много патронов в обойме.",
    233: "Пулемёт. Длинные очереди и тяжёлые пули.",
    234: "Гранатомёт. Граната взрывается там, куда упала.",
    235: "Огнемёт. Сжигает всё на своём пути.",
    236: "Забор", 237: "Мина", 238: "Баррикада", 239: "Бочка с бензином", 240: "Стена", 241: "Фугас",
    242: "Огненная яма",
    243: "Забор держит зомби, пока его не сломают.", 244: "Мина взрывается под ногами зомби.",
    245: "Баррикада крепче забора.", 246: "Бочка взрывается и поджигает зомби вокруг.",
    247: "Стена из бетона держит дольше всех.", 248: "Фугас бьёт по всем зомби рядом.",
    249: "Огненная яма сжигает всех, кто в неё попал.",
    250: "Зомби идут слева и сверху. Не дайте им дойти до дома. Перед боем расставьте ловушки: "
         "двигайте курсор клавишами 2, 4, 6, 8 и 1, 3, 7, 9, ставьте ловушку клавишей 5, клавиша 5 "
         "на ловушке снимает её и возвращает золото. Левая софт-клавиша начинает бой. В бою наводите "
         "прицел теми же клавишами и стреляйте клавишей 5. Клавиша # меняет оружие. Правая "
         "софт-клавиша открывает меню. За каждого убитого зомби дают очки, а за очки в магазине "
         "можно улучшить оружие и ловушки. "
         "Перед уровнем выберите одно или два оружия из списка клавишами 2, 8 и 5. У каждого оружия "
         "своя сила, скорость и число зарядов. Когда заряды кончаются, оружие перезаряжается: "
         "полоска справа внизу показывает, сколько ждать. За попадания оружие набирает опыт и "
         "становится сильнее. "
         "Ловушки бывают двух видов. Заборы, баррикады и стены держат зомби, пока их не сломают. "
         "Мины, бочки, фугасы и огненные ямы взрываются, когда зомби подходит близко. Ловушку "
         "нельзя поставить на стену, на дом и на другую ловушку, и всего их может быть не больше "
         "пятнадцати. "
         "Уровень длится, пока не кончится время на таймере. Потом надо добить тех зомби, что "
         "остались. Если хоть один зомби дойдёт до дома, уровень проигран, и его можно начать "
         "снова. Карта в углу экрана показывает, откуда идут зомби. "
         "В меню настроек можно выключить звук, подсказки и полоски жизни над зомби. Пункт "
         "Главное меню в игре сохраняет игру, и потом её можно продолжить.",
    251: "Зомби прорвались. Попробовать ещё раз?",
    255: "Выберите одно или два оружия клавишами 2, 8 и 5.",
    256: "Расставьте ловушки на пути зомби, затем начните бой левой софт-клавишей.",
    257: "Защита от зомби. Версия ",
    259: "Начать заново? Сохранённая игра будет потеряна.",
    320: "Золото ещё осталось. Начать бой, не расставив все ловушки?",
}

# ---- movies: (file, movie id, the hero's line, the sergeant's line), in the order they are played ----
MOVIES = [
    (1, 1, "Тихая ночь. Слишком тихая.", "Внимание! Мертвецы встали из могил. Держите оборону!"),
    (1, 2, "Первых отбил. Руки ещё дрожат.", "Хорошо. Собирайте золото, оно пригодится."),
    (1, 3, "Снова шаги за забором.", "Их стало больше. Ставьте ловушки на их пути."),
    (1, 4, "Эта ночь тоже наша.", "Утром пришлём патроны. Держитесь."),
    (3, 10, "Они идут и слева, и сверху.", "Смотрите на карту в углу экрана."),
    (3, 13, "Двор чист.", "Отлично. Купите в магазине что-нибудь посильнее."),
    (3, 11, "Туман. Ничего не видно.", "Зомби в тумане тоже ничего не видят. Стреляйте первым."),
    (3, 14, "Туман ушёл, и они вместе с ним.", "Вы быстро учитесь."),
    (3, 12, "Слышу, как ломают забор.", "Чините заборы и ставьте мины."),
    (3, 16, "Забор устоял.", "Молодец. Золото уже у вас."),
    (3, 17, "Это уже не люди. Это толпа.", "Не подпускайте их к дому."),
    (3, 18, "Толпа рассеялась.", "Следующая будет больше."),
    (3, 15, "Кончаются патроны.", "Берегите заряды и ждите перезарядки."),
    (3, 19, "Хватило впритык.", "Пополним запас к утру."),
    (3, 20, "Они стали быстрее.", "Быстрых бейте ловушками."),
    (3, 21, "Быстрые тоже падают.", "Так держать."),
    (3, 22, "Сегодня луна красная.", "В такую ночь их особенно много."),
    (3, 23, "Красная луна зашла.", "Вы пережили худшую ночь месяца."),
    (3, 42, "На кладбище горят огни.", "Это они. Готовьте огонь."),
    (3, 43, "Огни погасли.", "Кладбище затихло. Пока."),
    (3, 45, "Дождь. Земля раскисла.", "В грязи они идут медленнее. Пользуйтесь этим."),
    (3, 46, "После дождя тихо.", "Просушите оружие."),
    (3, 24, "Мост через реку ещё держится.", "Не дайте им перейти реку."),
    (3, 25, "Мост наш.", "Река на нашей стороне."),
    (3, 26, "С холма их видно издалека.", "Бейте издалека, пока они не подошли."),
    (3, 27, "Холм удержан.", "Скоро придёт помощь."),
    (3, 28, "Помощи нет. Мы одни.", "Связь плохая. Держитесь сами."),
    (3, 29, "Одни, но живы.", "Мы слышим вас. Ещё немного."),
    (3, 30, "Их вожак где-то рядом.", "Найдите вожака, и толпа разбежится."),
    (3, 31, "Вожак упал.", "Остальные ещё бродят. Будьте осторожны."),
    (3, 32, "Ворота города открыты.", "Закройте их любой ценой."),
    (3, 33, "Ворота закрыты.", "Город спасён. Почти."),
    (3, 35, "Последняя ночь. Я это чувствую.", "Все силы против вас."),
    (3, 36, "Земля дрожит под ногами.", "Это идут все мертвецы округи."),
    (3, 40, "Рассвет. Они уходят.", "Вы выстояли. Город будет жить."),
    (3, 38, "Остатки толпы у стен.", "Добейте их, и всё кончится."),
    (3, 39, "Всё. Тишина.", "Спасибо вам. Вы спасли нас всех."),
    (3, 1, "Они прорвались.", "Отступайте и попробуйте снова."),
    (3, 2, "Не удержал.", "Ничего. Ещё раз."),
    (3, 3, "Их было слишком много.", "Ставьте больше ловушек."),
    (3, 4, "Дом потерян.", "Соберитесь и начните сначала."),
    (3, 5, "Патронов не хватило.", "Берегите заряды."),
    (3, 7, "Холм сдан.", "Отбейте его снова."),
    (3, 34, "Ворота пали.", "Город ещё можно спасти."),
    (3, 37, "Ночь оказалась сильнее.", "Попробуйте встретить её ещё раз."),
    (3, 41, "Меня окружили.", "Следите за обеими сторонами."),
    (3, 44, "Огонь не помог.", "Поставьте огонь ближе к дому."),
    (3, 48, "Красная луна победила.", "Она взойдёт снова. Будьте готовы."),
    (3, 49, "Холм потерян.", "Бейте их раньше, пока далеко."),
]
scene = Sheet("m_scene.png")
scene.add(0, 200, 60, (40, 40, 70))
scene.add(1, 14, 26, (40, 90, 40))
scene.add(2, 12, 22, (100, 140, 90))
portraits = Sheet("mult18.png")
for i, colour in enumerate(((0, 0, 0), (200, 160, 120), (120, 140, 170))):
    portraits.add(i, 36, 44, colour)
group("mov.obj", [portraits, scene])

hero_id, sergeant_id = 39, 129
for file in (1, 3):
    movies = []
    for f, movie, hero, sergeant in MOVIES:
        if f == file:
            STRINGS[hero_id], STRINGS[sergeant_id] = hero, sergeant
            # the scene: the hero on the left and a zombie walking in from the right, 4 s long
            frames = [(250, [(1, 0, -100, -30), (1, 1, -60, -2), (1, 2, 60 - 6 * i, 4 + i % 2)], {}) for i in range(16)]
            movies.append(animation(str(movie), frames, [(500, str(hero_id)), (1500, str(sergeant_id))]))
            hero_id, sergeant_id = hero_id + 1, sergeant_id + 1
    anm("%d.mov3" % file, [("mov.obj", "mult18.png"), ("mov.obj", "m_scene.png")], movies)

data = bytearray(struct.pack(">H", max(STRINGS) + 1))
for i in range(max(STRINGS) + 1):
    data += STRINGS.get(i, "").encode("utf-8") + b"\0"
write("ru.str", bytes(data))

# ---- maps: a grid of 16 x 16 tiles, 480 x 416, larger than the 240 x 280 view ----
tiles = Sheet("tiles.png")
for i, colour in enumerate(((70, 100, 50), (80, 110, 58), (120, 100, 70), (90, 90, 90))):
    tiles.add(i, 16, 16, colour)
group("tiles.obj", [tiles])
COLUMNS, ROWS = 30, 26
for level in range(1, 10):
    cells = []
    for row in range(ROWS):
        for column in range(COLUMNS):
            road = column == 20 + level % 3 or row == 18 + level % 2
            house = 24 <= column <= 27 and 19 <= row <= 23
            cells.append(3 if house else 2 if road else (row + column) % 2)
    write("%d.dmp2" % level, text("tiles.obj") + text("tiles.png") + i32(COLUMNS, ROWS, 16, 16) + i32(*cells))


# ---- level tables: 1.geo in Resources.loadTables' format, one table per level ----
def points(x, y, *pairs):
    """a type 4 record: a place and the offsets of its points, packed as little-endian shorts"""
    return i32(4) + text(x[0]) + i32(x[1], y, 0, len(pairs)) + b"".join(struct.pack("<hh", dx, dy) for dx, dy in pairs)


tables = b""
for level in range(1, 10):
    records = [
        i32(1) + text("1_1") + i32(400, 360),                 # the hero, by the house
        i32(3) + text("2_1") + i32(400, 300, 24, 4),          # a wall: centre and half sizes
        i32(1) + text("3_0_1") + i32(324, 360),               # a fence the level places
        points(("4_1_1", 340), 400, (0, 0), (0, -100)),        # targets of the zombies from the left
        points(("4_2_1", 300), 320, (0, 0), (160, 0)),         # targets of the zombies from the top
        points(("5_1_1", 0), 120, (0, 0), (0, 140)),           # where zombies come in on the left
        points(("5_2_1", 120), 0, (0, 0), (160, 0)),           # where zombies come in at the top
    ]
    tables += text(str(level)) + i32(len(records)) + b"".join(records)
write("1.geo", i32(9) + tables)

# ---- sounds: silent one-track MIDI files ----
for name in ("menu", "win", "lose"):
    write(name + ".mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")

# ---- the logo and the cover ----
png("cover.png", 240, 320, [(20, 40, 200, 60, (120, 20, 20))], (30, 30, 40))
png("logo.png", 240, 320, [], (20, 20, 20))
subprocess.run(["convert", os.path.join(OUT, "logo.png"), os.path.join(OUT, "logo.jpg")], check=True)
os.remove(os.path.join(OUT, "logo.png"))
