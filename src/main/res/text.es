# Textos en español: "ID texto". Los ids 0-34 son textos variables (%1, %2, ... los rellena el juego). \n hace un salto de línea.
0 %1, versión %2
2 Sonido: %1
3 Sonido: %1 (%2)
4 Bronce: %1\nPlata: %2\nOro: %3
5 Para el bronce: %1
6 %1: %2
7 ¡Medalla de %1!
8 1. %1
9 2. %1
10 3. %1
11 4. %1
12 5. %1
13 6. %1
17 Mejor marca: %1 %2
18 %1
19 "%1"
20 %1: "%2"
21 %1 pausa la carrera, %2 abre el menú de carrera.
23 %1:%2.%3
24 %1 / %2
25 Potencia: %1
26 Masa: %1
27 Agarre: %1
28 Resistencia: %1
29 Potencia en terreno: %1
30 Fricción: %1
31 Hándicap IA: %1
32 Tiempo inicial: %1
33 Nueva misión desbloqueada: %1
34 Nuevo buggy: %1
35 Elegir
36 OK
37 Atrás
38 Jugar
39 Opciones
40 Ayuda
41 Acerca de
42 Salir
43 Juego rápido
44 Misiones
45 Sí
46 No
47 ¿Salir del juego?
48 Borrar todos los datos
49 ¿Borrar todo el progreso?
50 Continuar
51 Reanudar
52 Reiniciar
53 Abandonar
54 Pausa
55 Menú carrera
56 Empezar
57 Buggy
58 Resultados
59 Premio
60 Nuevo récord
61 Instrucciones
63 FourWheel X2D
64 Idioma
65 Activado
66 Desactivado
67 Etapa 1: Valle Verde
68 Etapa 2: Cañón Rojo
69 Etapa 3: Mar de Dunas
70 Etapa 4: Paso Helado
71 Etapa 5: Campeones
72 Rusty
73 Dolores
74 Max
75 Kiki
76 Conduce tu buggy por el circuito pasando por cada control. Arriba acelera, abajo frena y da marcha atrás, izquierda y derecha giran. Disparo gasta un nitro, la tecla 0 activa y desactiva la aceleración automática.
77 Cada misión tiene sus propias reglas: carreras por vueltas, contrarrelojes, cazas de controles y pilla pilla. Gana el bronce, la plata o el oro para desbloquear nuevas misiones y buggies.
78 Recoge botellas de nitro por el camino y mantente lejos de árboles y rocas.
79 Carreras de buggies todoterreno: 29 misiones en cinco etapas.
80 Traducciones
81 Parámetros de diseño
83 Tu nombre
84 Guardar
85 Borrar
86 Modo
87 Tercer puesto
88 Segundo puesto
89 Primer puesto
90 Aún sin medalla
91 Tiempo
92 Tiempo restante
93 Tiempo
94 Puntos de penalización
95 Puntos
96 Ventaja
97 Oro
98 Plata
99 Bronce
100 ¡Etapa dominada!
101 Premio: una nueva misión
102 Premio: un nuevo buggy
103 ¿Y ahora qué?
104 Menú
105 Cargando...
106 Saliendo...
107 Borrando...
118 Bloqueado
126 Más juegos
134 Elige una misión
136 Reintentar
137 Siguiente
138 A la etapa
142 ¡YA!
143 ¡META!
144 ¡Control!
178 Mensaje
179 El nitro te permite adelantar en las rectas.
180 Los atajos pueden ahorrarte mucho tiempo.
181 ¡Cuidado con las rocas!
182 La flecha de control te indica el camino.
183 Tecla de función derecha
184 Tecla de función izquierda
185 Pulsa una tecla
186 ¡Todas las misiones ganadas!
192 ABC
193 abc
194 123
201 English
202 Français
203 Italiano
204 Deutsch
205 Español
206 --:--.--
108 Hornet
109 Scorpion
110 Mudcat
111 Thunder
112 Viper
113 Yeti
114 Rocket
115 Ghost
150 Carrera por vueltas
151 Contrarreloj
152 Sprint de controles
153 Caza de controles
154 Rey de la colina
155 Captura la bandera
156 Duelo
157 Resistencia
158 Compite con tus rivales durante las vueltas y llega el primero.
159 Vence al reloj a lo largo de las vueltas.
160 Cada control suma tiempo. Llega a la meta antes de que se acabe el reloj.
161 Pasa por tantos controles como puedas antes de que se acabe el tiempo.
162 Quédate junto a la bandera para puntuar. La bandera cambia de sitio de vez en cuando.
163 Llega primero a la bandera y no la sueltes: cada instante suma puntos. Un rival que te choque te la quita.
164 Llega a la meta con la mayor ventaja posible sobre tu rival.
165 Da tantas vueltas como puedas antes de que se acabe el tiempo.
208
210 ¡Quítate de en medio!
211 ¡Esta va por la última vez!
212 ¡Los roces son parte de la carrera!
213 ¿Has notado eso?
214 Los árboles no se apartan, ¿sabes?
215 ¡Bonita colección de rocas!
216 La próxima vez prueba por la pista.
217 ¡Ay! Eso tuvo que doler.
218 Hoy has tenido suerte.
219 ¡La próxima vez eres mío!
220 Bien conducido, lo admito.
221 Te he dejado ganar.
222 ¡Demasiado lento!
223 Nos vemos en la meta.
224 Mi buggy es más rápido.
225 ¿Eso es todo lo que tienes?
226 Nunca me alcanzarás.
227 ¿Listo para tragarte mi polvo?
228 Me conozco cada bache de aquí.
229 A ver de qué eres capaz.
231 Todas las misiones
232 Todos los buggies
234 Ganar carrera
235 Fotogramas por segundo
236 Nitro gratis
237 Ganar con oro
239 Posición
